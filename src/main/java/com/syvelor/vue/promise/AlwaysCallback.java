package com.syvelor.vue.promise;

/**
 * Called once when the promise is done.
 */
public interface AlwaysCallback {
    /**
     * Runs at most once per promise; done() clears it after calling.
     */
    void always();
}
