/*
 * Holds an HTTP response's status code and its header map, stored as given.
 */
package com.draratro.sie.net.response;

import java.util.Map;

public class ResponseMetadata {

    public int statusCode;
    public Map<String, String> headers;

    public ResponseMetadata(int statusCode, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.headers = headers;
    }
}
