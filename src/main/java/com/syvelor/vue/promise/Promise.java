package com.syvelor.vue.promise;

/**
 * Event handler for the app. Provides the structure to have asynchronous tasks.
 *
 * @param <T> Type of the input parameter on the first task.
 * @param <U> Type of the output parameter on the last task.
 */
public interface Promise<T, U> extends ThenCallback<T, U>, FailCallback, AlwaysCallback {
}
