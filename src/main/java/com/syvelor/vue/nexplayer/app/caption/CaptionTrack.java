/*
 * Describes one caption track: display name, stream id, caption type and target flag, plus either
 * a channel id or a language and in-stream id. The two longer constructors delegate to the
 * four-argument one for the shared fields and then set their own extra fields.
 */
package com.syvelor.vue.nexplayer.app.caption;

class CaptionTrack {

    int captionType;
    String language;
    String inStreamId;
    boolean target;
    String name;
    int streamId;
    /**
     * Stays 0 unless the channel-id constructor sets it.
     */
    int channelId = 0;

    CaptionTrack(
            String name,
            int streamId,
            int captionType,
            boolean target) {
        this.streamId = -2;
        this.target = false;
        this.captionType = 0;
        this.name = name;
        this.streamId = streamId;
        this.captionType = captionType;
        this.target = target;
    }

    CaptionTrack(String name, int streamId, int channelId, int captionType,
            boolean target) {
        this(name, streamId, captionType, target);
        this.channelId = channelId;
    }

    CaptionTrack(String name,
            int streamId, String language, String inStreamId, int captionType,
            boolean target) {
        this(name, streamId, captionType, target);
        this.language = language;
        this.inStreamId = inStreamId;
    }
}
