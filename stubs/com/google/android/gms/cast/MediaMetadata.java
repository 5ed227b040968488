package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Play services' Cast MediaMetadata (not served): a media type and its texts. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";

    public final int mediaType;
    public final Map<String, String> strings = new HashMap<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        strings.put(key, value);
    }
}
