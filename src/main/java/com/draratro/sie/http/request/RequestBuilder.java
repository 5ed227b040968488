package com.draratro.sie.http.request;

import com.draratro.sie.http.model.ResponseModel;
import com.draratro.sie.net.response.ApiResult;

/**
 * T is the success model type and E is the error model type.
 */
public interface RequestBuilder<T, E> {

    /**
     * A null result is passed to callbacks as is. Otherwise its request and response metadata are
     * overwritten.
     */
    public interface Parser<T, E> {
        public ApiResult<T, E> parse(String response);
    }

    /**
     * receives the parsed result of a request
     */
    public interface ResponseCallback<T, E> {
        /**
         * Runs on the main thread, because the queues deliver through the main looper.
         */
        public void onResponse(ApiResult<T, E> response);
    }

    /**
     * called with the request before it is queued
     */
    public interface RequestFilter<T, E> {
        /**
         * Runs synchronously inside execute, so changes to the url, headers or parameters still
         * take effect.
         */
        public void onRequest(RequestBuilder<T, E> request);
    }

    // the base interfaces
    // ----------------------------------------------

    /**
     * you can add any {} components to the url that can be substituted as parameters
     */
    public RequestBuilder<T, E> url(String url);

    /**
     * Setting any header replaces Volley's default headers instead of adding to them. Repeating a
     * name overwrites its value.
     */
    public RequestBuilder<T, E> header(String name, String value);

    /**
     * Used only to fill {name} placeholders in the url.
     */
    public RequestBuilder<T, E> parameter(String name, String value);

    /**
     * Required unless a parser is set; the json is bound to this class.
     */
    public RequestBuilder<T, E> type(Class<? extends ResponseModel<T, E>> clazz);

    public RequestBuilder<T, E> errorType(Class<E> clazz);

    /**
     * optional: send this request through the disk cached queue
     * (defaults to the queue without cache)
     */
    public RequestBuilder<T, E> cached();

    /**
     * a filter will be called during execute, before the request is queued.
     * use it to log, or modify request params
     */
    public RequestBuilder<T, E> filter(RequestFilter<T, E> requestFilter);

    /**
     * will be called for any response, prior to on*
     */
    public RequestBuilder<T, E> filter(ResponseCallback<T, E> responseCallback);

    /**
     * will use a parser instead of json parsing.
     */
    public RequestBuilder<T, E> parser(Parser<T, E> parser);

    // the callbacks
    // ----------------------------------------------

    /**
     * called with the parsed result of a successful request
     */
    public RequestBuilder<T, E> onSuccess(ResponseCallback<T, E> responseCallback);

    /**
     * called when the request fails; the result is parsed
     * from the error's network response, if there is one
     */
    public RequestBuilder<T, E> onError(ResponseCallback<T, E> responseCallback);

    // the actual execute
    // ----------------------------------------------

    /**
     * queue this request for execution
     */
    public void execute();
}
