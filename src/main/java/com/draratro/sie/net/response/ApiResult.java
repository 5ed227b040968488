/*
 * Holds one API call's parsed model or error, along with the request that produced it and the
 * response metadata. The two-argument constructor leaves the request and metadata null.
 */
package com.draratro.sie.net.response;

import com.draratro.sie.http.request.RequestBuilder;

public class ApiResult<T, E> {

    public T model;
    public E error;

    public RequestBuilder<T, E> request;
    public ResponseMetadata response;

    public ApiResult(T model, E error) {
        this(model, error, null, null);
    }

    public ApiResult(T model, E error, RequestBuilder<T, E> request, ResponseMetadata response) {
        this.model = model;
        this.error = error;
        this.request = request;
        this.response = response;
    }
}
