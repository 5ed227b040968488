package com.syvelor.vue.promise;

/**
 * Task to complete.
 *
 * @param <T> Type of the input parameter.
 * @param <U> Type of the output parameter.
 */
public interface ThenCallback<T, U> {
    /**
     * Perform the task.
     * @param t Input to the task.
     * @return Return an instance on which will work in the next task.
     */
    public abstract ThenCallback<T, U> execute(T t);
}
