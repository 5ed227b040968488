package com.syvelor.vue.recast.sender.response;

/**
 * Callback for the result of a request sent to the cast application running on the receiver device.
 */

public interface Listener<T> {

    /**
     * Called with the response of type T when the receiver's cast application answers the request.
     */
    void onResponse(T response);
    /**
     * Called with a readable error message instead of a response.
     */
    void onError(String errorMessage);
}
