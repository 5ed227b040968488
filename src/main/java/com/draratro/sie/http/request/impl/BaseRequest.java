/*
 * A fluent Volley request that the caller configures with a URL template, parameters, headers,
 * response types and callbacks, then queues with execute. Volley calls parseNetworkResponse on a
 * worker thread and deliverResponse or deliverError on the main thread. Both delivery paths hand
 * the subclass's parse result first to the response filter and then to the success or error
 * callback.
 */
package com.draratro.sie.http.request.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.Http;
import com.draratro.sie.http.model.ResponseModel;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.net.response.ApiResult;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T, E> extends Request<ApiResult<T, E>>
        implements Response.ErrorListener, RequestBuilder<T, E> {

    /**
     * The default method is GET, and get() is the only method shown that sets it.
     */
    private int mMethod = Method.GET;
    private String mUrlTemplate;
    private Map<String, String> mParameters;
    private Map<String, String> mHeaders;
    // the types we will parse
    Class<? extends ResponseModel<T, E>> mType;
    Class<E> mErrorType;

    private Priority mPriority = Priority.NORMAL;

    private ResponseCallback<T, E> mSuccessCallback;
    private ResponseCallback<T, E> mErrorCallback;
    private ResponseCallback<T, E> mResponseFilter;

    private boolean mCached;
    /**
     * When this is null, execute picks a queue from Http according to mCached.
     */
    private RequestQueue mQueue;

    private RequestFilter<T, E> mRequestFilter;
    protected Parser<T, E> mParser;

    public BaseRequest() {
        // The URL and listener passed to the superclass are not the ones used here, because getUrl
        // builds the URL from the template and deliverError sends errors to onErrorResponse.
        super("", null);
    }

    // begin Request interfaces

    @Override
    protected Response<ApiResult<T, E>> parseNetworkResponse(NetworkResponse response) {
        // Parsing runs on a Volley worker thread. The cache headers let the disk-cached queue
        // store the response, and a JsonException becomes a ParseError that Volley delivers
        // through deliverError.
        try {
            return Response.success(
                    parse(response),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonException ex) {
            ex.printStackTrace();
            return Response.error(new ParseError(ex));
        }
    }

    /**
     * Called on the main thread, because of the handler given to the queues. The response filter
     * sees the result before the success callback.
     */
    @Override
    protected void deliverResponse(ApiResult<T, E> response) {
        // filter
        if (mResponseFilter != null) {
            mResponseFilter.onResponse(response);
        }

        if (mSuccessCallback != null) {
            mSuccessCallback.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        onErrorResponse(error);
    }

    /**
     * Called when a request finishes on the main thread and the response is in error
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (isCanceled()) {
            return;
        }

        // For failures with no HTTP response, such as a lost connection, networkResponse is null
        // and parse gets null.
        ApiResult<T, E> response = parse(error.networkResponse);

        // filter
        if (mResponseFilter != null) {
            mResponseFilter.onResponse(response);
        }

        if (mErrorCallback != null) {
            mErrorCallback.onResponse(response);
        }
    }

    @Override
    public int getMethod() {
        return mMethod;
    }

    /**
     * Volley calls this each time it needs the URL, so parameters set up to then are applied.
     * Every occurrence of {key} is replaced by its value. For example, "/users/{id}/posts" with
     * id=42 gives "/users/42/posts". A parameter with no matching placeholder leaves the URL
     * unchanged and is not added as a query string.
     */
    @Override
    public String getUrl() {
        String url = null;
        // replace these in the url for substitution by param {key}
        if (mParameters != null) {
            for (Map.Entry<String, String> entry : mParameters.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                url = (url == null ? mUrlTemplate : url)
                        .replace("{" + key + "}", value);
            }
        } else {
            url = mUrlTemplate;
        }

        return url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without any header() calls, Volley's default headers are used.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    public RequestBuilder<T, E> url(String url) {
        mUrlTemplate = url;
        return this;
    }

    public RequestBuilder<T, E> get() {
        mMethod = Method.GET;
        return this;
    }

    @Override
    public RequestBuilder<T, E> header(String key, String value) {
        // The map is created on first use, and a repeated name overwrites the earlier value.
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        mHeaders.put(key, value);
        return this;
    }

    @Override
    public RequestBuilder<T, E> parameter(String key, String value) {
        if (mParameters == null) {
            mParameters = new HashMap<>();
        }
        // Only used for {key} substitution in getUrl, not sent as form or query data.
        mParameters.put(key, value);
        return this;
    }

    @Override
    public RequestBuilder<T, E> type(Class<? extends ResponseModel<T, E>> clazz) {
        mType = clazz;
        return this;
    }

    @Override
    public RequestBuilder<T, E> errorType(Class<E> clazz) {
        mErrorType = clazz;
        return this;
    }

    @Override
    public RequestBuilder<T, E> onSuccess(ResponseCallback<T, E> responseCallback) {
        mSuccessCallback = responseCallback;
        return this;
    }

    @Override
    public RequestBuilder<T, E> onError(ResponseCallback<T, E> responseCallback) {
        mErrorCallback = responseCallback;
        return this;
    }

    @Override
    public RequestBuilder<T, E> cached() {
        mCached = true;
        return this;
    }

    @Override
    public RequestBuilder<T, E> filter(RequestFilter<T, E> requestFilter) {
        mRequestFilter = requestFilter;
        return this;
    }

    @Override
    public RequestBuilder<T, E> filter(ResponseCallback<T, E> responseCallback) {
        mResponseFilter = responseCallback;
        return this;
    }

    @Override
    public RequestBuilder<T, E> parser(Parser<T, E> parser) {
        mParser = parser;
        return this;
    }

    @Override
    public void execute() {
        // The queue is chosen before the request filter runs, so a filter cannot switch a request
        // between the cached and uncached queues.
        RequestQueue queue = mQueue;
        if (queue == null) {
            if (mCached) {
                queue = Http.diskCacheRequestQueue;
            } else {
                queue = Http.noCacheRequestQueue;
                if (queue != null) {
                    // The uncached queue's cache is cleared and caching is turned off on this
                    // request, so its response is never stored.
                    queue.getCache().clear();
                }
                setShouldCache(false);
            }
        }
        // filter
        if (mRequestFilter != null) {
            // Runs just before queuing, so a filter can still change headers, parameters or the
            // URL template.
            mRequestFilter.onRequest(this);
        }

        try {
            // If Http.init has not run, the chosen queue is null and add throws. A hint is printed
            // and the same error is rethrown.
            queue.add(this);
        } catch(Throwable e) {
            System.err.println("************** Did you call Http.init(...)?");
            throw e;
        }
    }


    /**
     * Called on a worker thread for successes and on the main thread for errors, where the
     * response may be null.
     */
    protected abstract ApiResult<T, E> parse(NetworkResponse response);
}
