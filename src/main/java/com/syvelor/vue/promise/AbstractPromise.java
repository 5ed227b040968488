package com.syvelor.vue.promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide the structure of the promise.
 *
 * @param <T> Type of the input parameter.
 * @param <U> Type of the output parameter.
 */
public abstract class AbstractPromise<T, U> implements Promise<T, U> {
    /**
     * Tasks pending to execute.
     */
    private List<ThenCallback<U, ?>> mThens = new ArrayList<ThenCallback<U, ?>>();
    /**
     * Tasks run when the promise is rejected.
     */
    private List<FailCallback> mFails = new ArrayList<FailCallback>();
    /**
     * Task run when the promise is done.
     */
    private AlwaysCallback mAlways;

    /**
     * Tasks pending to execute.
     * @return Returns a list of tasks.
     */
    public List<ThenCallback<U, ?>> thens() {
        // Returns the live list, not a copy, so changes made through it affect what resolve runs.
        return mThens;
    }

    /**
     * Tasks run when the promise is rejected.
     * @return Returns a list of tasks.
     */
    public List<FailCallback> fails() {
        return mFails;
    }

    /**
     * Task run when the promise is done.
     * @return Returns a generic task.
     */
    public AlwaysCallback getAlways() {
        return mAlways;
    }

    /**
     * Add a pending task to execute.
     * @param callback Generic task.
     * @return Returns the instance with the pending task already saved.
     */
    public AbstractPromise<T, U> then(ThenCallback<U, ?> callback) {
        // Callbacks run in the order they were added, and the same callback can be added more than
        // once.
        mThens.add(callback);
        return this;
    }

    /**
     * Add a list of tasks pending to execute.
     * @param callbacks List of tasks to execute.
     * @return Returns the instance with the pending tasks already saved.
     */
    public AbstractPromise<T, U> then(List<ThenCallback<U, ?>> callbacks) {
        mThens.addAll(callbacks);
        return this;
    }

    /**
     * Add a task to reject an event.
     * @param callback Task to execute.
     * @return Returns the instance with the pending task already saved.
     */
    public AbstractPromise<T, U> fail(FailCallback callback) {
        mFails.add(callback);
        return this;
    }

    /**
     * Add a list of tasks to reject an event.
     * @param callbacks List of tasks to execute.
     * @return Returns the instance with the pending tasks saved.
     */
    public AbstractPromise<T, U> fail(List<FailCallback> callbacks) {
        mFails.addAll(callbacks);
        return this;
    }

    /**
     * Set the task to run when the promise is done.
     * @param always Task to execute.
     * @return Instance with the the task already saved.
     */
    public AbstractPromise<T, U> always(AlwaysCallback always) {
        // Only one always callback is kept; a later call replaces the earlier one.
        mAlways = always;
        return this;
    }

    /**
     * Resolve and wipe out the already executed task.
     * @param input Input parameter for the task.
     * @return Instance of the promise with no more tasks to do (if so).
     */
    public AbstractPromise<T, U> resolve(U input) {
        // Each then callback receives the same input. Return values are ignored, so results are
        // not chained. An exception stops the loop before clear() runs.
        for (ThenCallback<U, ?> then : mThens) {
            then.execute(input);
        }
        // Both lists are emptied, so a second resolve or reject runs nothing. The always callback
        // is kept until done().
        clear();
        return this;
    }

    /**
     * Reject and wipe out the already executed task.
     * @param e Exception to handle.
     * @return Instance of the promise an its task already executed.
     */
    public AbstractPromise<T, U> reject(final Exception e) {
        for (FailCallback callback : mFails) {
            callback.fail(e);
        }
        clear();
        return this;
    }

    /**
     * Execute a final task before finish the promise.
     */
    public void done() {
        // done() never runs after resolve or reject by itself; the caller has to invoke it.
        if (mAlways != null) {
            mAlways.always();
            mAlways = null;
        }
        clear();
    }

    /**
     * Remove all tasks pending.
     */
    private void clear() {
        mFails.clear();
        mThens.clear();
    }

    @Override
    public void always() {
    }

    @Override
    public AbstractPromise<T, U> execute(T input) {
        // The promise's own execute does nothing and returns null. Its work comes from the then
        // callbacks.
        return null;
    }

    @Override
    public void fail(Exception e) {
    }
}
