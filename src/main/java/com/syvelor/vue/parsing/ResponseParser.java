package com.syvelor.vue.parsing;

import com.syvelor.vue.error.AuthException;

/**
 * Turns a server response body and its status code into a value of type T.
 */
public interface ResponseParser<T> {
    /**
     * Parses the response from the server.
     * @param response Response from the server.
     * @param code status code of the request.
     * @return Type T
     * @throws AuthException.
     */
    public T parse(String response, int code) throws AuthException;
}
