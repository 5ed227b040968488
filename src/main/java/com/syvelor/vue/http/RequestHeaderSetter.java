package com.syvelor.vue.http;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/** Implement this interface to set the headers to be sent on a connection. */
public interface RequestHeaderSetter {
    /**
     * Create an entry for a key-value pair to be sent to the server
     */
    public void add(String key, String value);

    /**
     * Applies the headers to the given connection.
     */
    public String apply(HttpURLConnection connection) throws UnsupportedEncodingException;
}
