package com.draratro.snei.np.android.sso.client.internal.webview;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.response.ActivityResponseSender;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;
import com.draratro.snei.np.android.sso.client.internal.task.CallbackTask;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResponseReceiver;
import com.draratro.snei.np.android.sso.share.oauth.exception.PdrErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoServiceException;
import com.draratro.snei.np.android.sso.share.reason.ReasonCodeUtil;
import com.draratro.snei.np.android.sso.share.log.Log2;
import com.draratro.snei.np.android.sso.share.util.Strings;

/**
 * @param <V> the type of the execution result
 */
public abstract class ActivityResponseTask<V> extends CallbackTask<V> {

    /**
     * Handler on the main looper, handed to the receiver while the task thread blocks on the lock.
     */
    private final Handler mainHandler;
    private final Object lock = new Object();

    /**
     * Construct using the context, account manager callback, and handler.
     *
     * @param context  the context
     * @param callback the account manager callback
     * @param handler  the handler
     */
    public ActivityResponseTask(Context context,
            AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Launches the activity and wait for the result.
     *
     * @param activity    the activity
     * @param activityCls the activity class
     * @param startUri    the start uri
     * @param returnUri   the uri for intercepting completion
     * @return the result bundle
     * @throws OperationCanceledException if user cancel or close the WebView.
     * @throws SsoServiceException        if the activity reports an error.
     */
    public Bundle launchActivityAndWait(Activity activity,
            Class<? extends Activity> activityCls, Uri startUri, Uri returnUri)
            throws OperationCanceledException, SsoServiceException {
        final ActivityResponseReceiver receiver = new ActivityResponseReceiver(
                this.mainHandler, this.lock);
        final ActivityResponseSender sender = ActivityResponseSender.getInstance();
        try {
            // The lock is held from before startActivity until the wait, so a result the receiver
            // delivers under the same lock cannot arrive before waiting begins.
            synchronized (this.lock) {
                final Intent intent = new Intent(activity, activityCls);
                intent.putExtra("EGH", true);
                intent.putExtra("GnH", startUri.toString());
                intent.putExtra("jYf", returnUri.toString());

                try {
                    // The sender holds a single receiver. The finally block clears it on every
                    // path, including a failed launch or an interrupt.
                    sender.setReceiver(receiver);
                    activity.startActivity(intent);
                } catch (RuntimeException ex) {
                    Log2.trace(ActivityResponseTask.class.getSimpleName(),
                            "Caught the exception. %s: %s",
                            ex.getClass().getSimpleName(), ex.getMessage());
                    throw new OperationCanceledException(ex);
                }

                Strings.waitObject(this.lock);
            }
        } catch (InterruptedException ex) {
            throw new OperationCanceledException();
        } finally {
            sender.clearReceiver();
        }

        // A cancelled result carrying a reason code is a service error unless the code means user
        // cancel. Without a code it is a plain cancellation.
        if (receiver.getResultCode().intValue() == Activity.RESULT_CANCELED) {
            final Bundle response = receiver.getResultData();
            if (response.containsKey("pD3")) {
                int reason = response.getInt("pD3");
                if (ReasonCodeUtil.isUserCancel(reason)) {
                    throw new OperationCanceledException();
                } else {
                    throw new SsoServiceException(reason);
                }
            } else {
                throw new OperationCanceledException();
            }
        }

        return receiver.getResultData();
    }

    @Override
    protected abstract V run(SessionStateHolder holder)
            throws OperationCanceledException, PdrErrorException,
            SsoServiceException, SsoRequestException;
}
