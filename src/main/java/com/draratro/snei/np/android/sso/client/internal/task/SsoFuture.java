/*
 * Adapts the java.util.concurrent Future from TaskManager to AccountManagerFuture. getResult waits
 * with or without a timeout and turns failures into the AccountManager exception types, matching
 * what SsoTask.throwForError raises: a network error arrives as IOException, an unsupported
 * operation as AuthenticatorException, and bad arguments or illegal state as
 * OperationCanceledException. Waiting on the main thread is refused until the task's onResult or
 * onError calls allowMainThread.
 */
package com.draratro.snei.np.android.sso.client.internal.task;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SsoFuture<V> implements AccountManagerFuture<V> {

    private final Future<V> future;
    /**
     * Set when the task reaches onResult or onError, which lets a callback on the main thread
     * fetch the result.
     */
    private boolean mainThreadAllowed = false;

    public SsoFuture(Future<V> future) {
        this.future = future;
    }

    public void allowMainThread() {
        this.mainThreadAllowed = true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return this.future.cancel(mayInterruptIfRunning);
    }

    private V awaitResult(Long timeout, TimeUnit unit)
            throws AuthenticatorException, OperationCanceledException, IOException {
        try {
            // The IllegalStateException raised here is caught below like a timeout, so a
            // main-thread caller gets OperationCanceledException and the finally cancels the task.
            if (!mainThreadAllowed &&
                    Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new IllegalStateException(
                        "calling this from your main thread can lead to blocking");
            }

            if (timeout != null) {
                return future.get(timeout, unit);
            } else {
                return future.get();
            }

        } catch (CancellationException e) {
            throw new OperationCanceledException();

        } catch (TimeoutException | InterruptedException | IllegalStateException e) {
            throw new OperationCanceledException();

        } catch (ExecutionException e) {
            // The cause is what the task's call threw; TaskManager rethrows the original exception
            // when onError returns null.
            Throwable targetException = e.getCause();
            if (targetException instanceof CancellationException) {
                throw new OperationCanceledException();

            } else if (targetException instanceof IOException) {
                throw (IOException) targetException;

            } else if (targetException instanceof UnsupportedOperationException) {
                throw new AuthenticatorException(targetException);

            } else if (targetException instanceof AuthenticatorException) {
                throw (AuthenticatorException) targetException;

            } else if (targetException instanceof Error) {
                throw (Error) targetException;

            } else if (targetException instanceof OperationCanceledException) {
                throw (OperationCanceledException) targetException;

            } else if (targetException instanceof IllegalArgumentException) {
                // IllegalArgumentException, such as the one throwForError raises for
                // ERROR_CODE_BAD_ARGUMENTS, is reported as a cancellation with the original as its
                // cause.
                throw new OperationCanceledException(targetException);

            } else if (targetException instanceof IllegalStateException) {
                throw new OperationCanceledException(targetException);

            } else if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            } else {
                // Checked exceptions outside the AccountManager set end up wrapped in
                // IllegalStateException. This includes the ExecutionException that TaskManager
                // wraps around a throwable that is not an Exception.
                throw new IllegalStateException(targetException);
            }
        } finally {
            // Cancels after every wait: this does nothing once the future has completed, but it
            // stops a task whose wait timed out or was refused.
            this.cancel(true);
        }
    }

    @Override
    public V getResult()
            throws AuthenticatorException, OperationCanceledException, IOException {
        return awaitResult(null, null);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit)
            throws AuthenticatorException, OperationCanceledException, IOException {
        return awaitResult(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return this.future.isDone();
    }

}
