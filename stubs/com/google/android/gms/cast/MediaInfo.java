package com.google.android.gms.cast;

/** Stand-in for Google Play services' Cast MediaInfo (not served): what a media load carries. */
public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    public final String contentId;
    public String contentType;
    public MediaMetadata metadata;
    public int streamType;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        /**
         * Takes any value; the Cast builder throws IllegalArgumentException for an undefined
         * stream type.
         */
        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
