/*
 * Runs SsoTasks one at a time, in submission order, on a single-thread executor, giving every task
 * this manager's session state holder. Each task is wrapped in a TaskRunner that stays in a map,
 * keyed by the runner's hash code, until it finishes. This lets cancelAll cancel the futures of
 * tasks that have not finished.
 */
package com.draratro.snei.np.android.sso.client.internal.task;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskManager {

    private final HashMap<Integer, TaskRunner<?>> tasks = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SessionStateHolder session;

    public TaskManager(SessionStateHolder session) {
        this.session = session;
    }

    public <V> SsoFuture<V> submit(SsoTask<V> task) {
        synchronized (tasks) {
            TaskRunner<V> runner = new TaskRunner<>(task);
            Future<V> future = executor.submit(runner);
            task.setFuture(new SsoFuture<>(future));
            // TaskRunner.call later removes itself by its own hashCode, which is the same key used
            // here.
            tasks.put(runner.hashCode(), runner);
        }

        return task.getFuture();
    }

    public void cancelAll(boolean mayInterrupt) {
        synchronized (tasks) {
            for (Map.Entry<Integer, TaskRunner<?>> entry : tasks.entrySet()) {
                SsoFuture<?> future = entry.getValue().getTask().getFuture();
                if (future != null) {
                    future.cancel(mayInterrupt);
                }
            }
            // The map is emptied, so runners that still finish afterwards find nothing to remove.
            tasks.clear();
        }
    }

    private final class TaskRunner<V> implements Callable<V> {

        private final SsoTask<V> task;

        public TaskRunner(SsoTask<V> task) {
            this.task = task;
        }

        public SsoTask<V> getTask() {
            return task;
        }

        @Override
        public V call() throws Exception {
            V result;
            try {
                // prepare runs first, so a task queued before dispose fails its disposed check
                // here instead of running.
                task.prepare(session);
                result = task.execute(session);

            } catch (Throwable e) {
                synchronized (tasks) {
                    tasks.remove(hashCode());
                }
                if (e instanceof Exception) {
                    Exception ex = (Exception) e;
                    V value = task.onError(session, ex);
                    // A non-null value from onError becomes the task's result; null means the
                    // original exception is rethrown for SsoFuture to map.
                    if (value != null) {
                        return value;
                    } else {
                        throw ex;
                    }
                } else {
                    // A throwable that is not an Exception is wrapped here instead of going to
                    // onError, so onError and processError only ever see Exceptions.
                    throw new ExecutionException(e);
                }
            }

            synchronized (tasks) {
                tasks.remove(hashCode());
            }

            // onResult runs after removal from the map and may change the result; if it throws,
            // that exception fails the future.
            return task.onResult(session, result);
        }
    }

}
