/*
 * Base for the SSO delegates. The constructor builds one session's shared parts from the
 * descriptor at sessionIndex: a main-thread Handler, a PrefsCleaner, a generated duid, a
 * SessionStateHolder starting at SignedOut, a TaskManager that hands that same holder to every
 * task, and a LifecycleWatcher that starts at once. The Disposed and Invalidated states count as
 * terminated; ensureActive guards calls with that check, and the watcher asks the same check
 * through its listener. refreshSession queues a task on the TaskManager that resets local sign-in
 * data after a token change.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;
import com.draratro.snei.np.android.sso.client.internal.prefs.PrefsCleaner;
import com.draratro.snei.np.android.sso.client.internal.task.SsoFuture;
import com.draratro.snei.np.android.sso.client.internal.task.SsoTask;
import com.draratro.snei.np.android.sso.client.internal.task.TaskManager;
import com.draratro.snei.np.android.sso.client.internal.util.TokenHelper;
import com.draratro.snei.np.android.sso.share.support.SsoSupport;

import java.util.List;

import lombok.SneakyThrows;

public abstract class BaseDelegate implements SsoDelegate {

    private final PrefsCleaner prefsCleaner;
    private final Context appContext;
    private final Handler mainHandler;
    private final SessionStateHolder stateHolder;
    private final TaskManager taskManager;
    private final DelegateDescriptor descriptor;
    private final LifecycleWatcher lifecycleWatcher;

    private final String duid;

    /**
     * Volatile because the refresh task clears it on the TaskManager's executor thread while other
     * threads read it.
     */
    private volatile String accountId = null;

    public BaseDelegate(Context context,
            List<DelegateDescriptor> delegates, int sessionIndex,
            SessionListener sessionListener) {

        assert context != null;

        // Only the application context is kept here, while the PrefsCleaner and LifecycleWatcher
        // below receive the context exactly as passed in.
        this.appContext = context.getApplicationContext();
        // sessionIndex indexes the full descriptor list, which is also handed to the
        // LifecycleWatcher below.
        this.descriptor = delegates.get(sessionIndex);
        this.mainHandler = new Handler(this.appContext.getMainLooper());
        this.prefsCleaner = new PrefsCleaner(context, this.descriptor.getSsoType());
        this.duid = SsoSupport.newInstance(getContext()).generateDuidString();
        this.stateHolder = new SessionStateHolder(SessionState.SignedOut, sessionListener);
        // The TaskManager shares this state holder, so each task's prepare, onResult and onError
        // read and change this delegate's state.
        this.taskManager = new TaskManager(this.stateHolder);

        LifecycleWatcher.Listener lifecycleListener = new LifecycleWatcher.Listener() {

            @Override
            public boolean isActive() {
                return !isTerminated();
            }

            @Override
            public void onExpired() {
                // On expiry, stored preferences are cleared and the state becomes Invalidated.
                // Then dispose sees a state other than Disposed, so it still switches to Disposed,
                // stops the watcher and cancels tasks.
                getPrefsCleaner().clearAll();
                getStateHolder().set(SessionState.Invalidated, null);
                dispose();
            }
        };

        this.lifecycleWatcher = new LifecycleWatcher(context, delegates, sessionIndex, lifecycleListener);
        // Started last, after every field the listener and dispose rely on has been set.
        this.lifecycleWatcher.start();
    }

    protected Context getContext() {
        return appContext;
    }

    protected DelegateDescriptor getDescriptor() {
        return this.descriptor;
    }

    protected DependentActivities getDependencies() {
        return this.descriptor.getDependencies();
    }

    protected SessionStateHolder getStateHolder() {
        return stateHolder;
    }

    protected Handler resolveHandler(Handler handler) {
        // A null handler falls back to the main-looper handler, so callbacks then run on the main
        // thread.
        return handler == null ? mainHandler : handler;
    }

    protected PrefsCleaner getPrefsCleaner() {
        return prefsCleaner;
    }

    protected String getAccountId() {
        return accountId;
    }

    protected void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    protected <V> SsoFuture<V> submitTask(SsoTask<V> task) {
        return this.taskManager.submit(task);
    }

    protected void cancelTasks(boolean mayInterruptIfRunning) {
        this.taskManager.cancelAll(mayInterruptIfRunning);
    }

    protected SessionState getState() {
        return stateHolder.getState();
    }

    /**
     * Disposed and Invalidated are the terminal states; SignedOut and SignedIn count as active.
     */
    private boolean isTerminated() {
        switch (stateHolder.getState()) {
            case Disposed:
            case Invalidated:
                return true;

            default:
                return false;
        }
    }

    protected void ensureActive()
            throws SsoException {
        if (isTerminated()) {
            throw new SsoException();
        }
    }

    public String getDuid() {
        return getDuidFrom(null);
    }

    protected String getDuidFrom(Bundle bundleFromClient) {
        if (bundleFromClient != null) {
            // Uses the client's value under the key c0J when the bundle has one, else the duid
            // generated in the constructor.
            return bundleFromClient.getString("c0J", this.duid);
        } else {
            return this.duid;
        }
    }

    @Override
    public void dispose() {
        // A second call does nothing once the state is Disposed, so expiry followed by an explicit
        // dispose stops the watcher and cancels tasks only once.
        if (!SessionState.Disposed.equals(getState())) {
            this.stateHolder.set(SessionState.Disposed, null);
            lifecycleWatcher.stop();
            cancelTasks(true);
        }
    }

    @Override
    public boolean refreshSession(final String newToken) {
        try {
            ensureActive();
        } catch (SsoException e) {
            return false;
        }

        if (TextUtils.isEmpty(newToken)) {
            return false;
        }

        TokenHelper helper = TokenHelper.getInstance();
        String oldToken = helper.getToken();
        if (!helper.verify(newToken)) {
            return false;
        }

        // The token is read again after verify, and local state is reset only when it differs from
        // the value read before, so sending the token already held queues nothing.
        final String currentToken = helper.getToken();
        if (!oldToken.equals(currentToken)) {
            submitTask(new SsoTask<Void>() {

                @Override
                protected void checkNotDisposed(SessionStateHolder session) {
                    switch (session.getState()) {
                        case Disposed:
                        case Invalidated:
                            throw new IllegalStateException(session.getState().name());

                        default:
                            break;
                    }
                }

                @Override
                @SneakyThrows
                protected Void processError(SessionStateHolder session, Exception e) {
                    try {
                        throw e;
                    } finally {
                        session.set(SessionState.SignedOut, null);
                    }
                }

                @Override
                protected Void processResult(SessionStateHolder session, Void value) {
                    session.set(SessionState.SignedOut, null);
                    return value;
                }

                @Override
                protected Void run(SessionStateHolder session) {
                    getPrefsCleaner().clearIfTokenChanged(currentToken);
                    setAccountId(null);
                    return null;
                }
            });
        }

        return true;
    }

    public String newDuid() {
        // Returns TokenHelper's current token, not the duid generated in the constructor.
        return TokenHelper.getInstance().getToken();
    }

}
