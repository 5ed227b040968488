package com.syvelor.vue.nexplayer.app.util;

import android.net.Uri;

/**
 * Names taken from media paths and URLs.
 */
public class MediaUtil {

    /**
     * The last path segment without its extension: "http://h/a/show.m3u8?x=1" gives "show". A null
     * or empty path gives "unknown".
     */
    public static String getContentTitle(String path) {
        String name = getExternalFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The file name a download of url is stored under: its last path segment, without the query.
     */
    public static String getExternalFileName(String url) {
        String segment = url == null ? null : Uri.parse(url).getLastPathSegment();
        return segment == null || segment.isEmpty() ? "unknown" : segment;
    }
}
