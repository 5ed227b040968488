package com.syvelor.vue.promise;

/**
 * Called when the promise is rejected.
 */
public interface FailCallback {
    /**
     * Receives the exception passed to reject; every registered callback gets the same instance.
     */
    void fail(Exception e);
}
