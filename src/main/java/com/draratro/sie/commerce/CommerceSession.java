/*
 * Bridges the web page's create-account request to a native sign-up screen and hands the outcome
 * back to the page. One shared instance registers itself as the bridge's create-account handler
 * when first built and unregisters in destroy. onRequestCreateAccount checks the request, looks up
 * the auth environment, keeps the page's callback and starts CommerceActivity. That activity later
 * reports through onSuccess or onError, and whichever runs first consumes the stored callback.
 * onSuccess first exchanges the returned code for tokens and only then answers the page.
 */
package com.draratro.sie.commerce;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.auth.session.TokenRequests;
import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.oauth.OAuthTokens.NoOpCallback;
import com.syvelor.vue.webview.bridge.CommerceBridge.CreateAccountHandler;
import com.syvelor.vue.webview.bridge.CommerceBridge.CreateAccountHandler.CreateAccountCallback.CreateAccountErrorCode;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.draratro.sie.commerce.ui.CommerceActivity;

import org.json.JSONObject;

public class CommerceSession implements CreateAccountHandler {
    public static final String TAG = CommerceSession.class.getName();

    /**
     * True while the sign-up screen is open for a request; cleared when onError consumes a
     * callback or when onSuccess starts the token exchange.
     */
    public boolean isInteractive;

    /**
     * Created lazily; instance() without a context returns null before the first instance(Context)
     * call and after destroy.
     */
    private static CommerceSession instance;

    private Context mContext;

    private CreateAccountCallback mCallback;

    private AuthEnvironment mEnvironment;

    public static CommerceSession instance(Context context) {
        if (instance == null) {
            instance = new CommerceSession(context);
        }
        return instance;
    }

    public static CommerceSession instance() {
        return instance;
    }

    /**
     * The context is cleared as well as unregistered, so any later call on the old object answers
     * BAD_STATE instead of starting an activity.
     */
    public static void destroy() {
        if (instance != null) {
            instance.mContext = null;
            JsBridge.getInstance().commerce.onCreateAccount(null);
            instance = null;
        }
    }

    private CommerceSession(Context context) {
        mContext = context;
        JsBridge.getInstance().commerce.onCreateAccount(this);
    }

    @Override
    public void onRequestCreateAccount(CreateAccountRequest request, CreateAccountCallback callback) {
        if (mContext != null) {
            if (request.zipCode == null) {
                callback.error(CreateAccountErrorCode.BAD_ARGUMENT.message("zipCode"));
                return;
            }
            // The lookup key is the environment and the clientId joined by a colon, e.g. "prod"
            // and "abc" give "prod:abc". The same key is passed to CommerceActivity, which
            // resolves it again.
            String environment = request.environment + ":" + request.clientId;
            mEnvironment = AuthManager.getInstance().getDelegate().getEnvironment(environment);
            if (mEnvironment == null) {
                callback.error(CreateAccountErrorCode.BAD_ARGUMENT.message("environment"));
                return;
            }
            // The callback is stored only after both checks pass, so a rejected request never
            // leaves a pending callback.
            mCallback = callback;
            isInteractive = true;
            Intent intent = new Intent();
            intent.putExtra("environment", environment);
            intent.putExtra("zipCode", request.zipCode);
            intent.putExtra("localhost", request.localhost);
            intent.setClass(mContext, CommerceActivity.class);
            mContext.startActivity(intent);
        } else {
            callback.error(CreateAccountErrorCode.BAD_STATE);
        }
    }

    /**
     * Only the first result reaches the page, because the callback is cleared after use. This lets
     * CommerceActivity report CANCELLED on every destroy without overriding an earlier success or
     * error.
     */
    public void onError(CreateAccountErrorCode error) {
        if (error != null) {
            Log.i(TAG, "onError: " + error.code);
        }
        if (mCallback != null) {
            CreateAccountCallback callback = mCallback;
            callback.error(error);
            isInteractive = false;
            mCallback = null;
        }
    }

    /**
     * The pending callback is taken before the asynchronous token request starts. That way a later
     * onError, such as the CANCELLED sent when the activity is destroyed, cannot answer the page a
     * second time.
     */
    public void onSuccess(String code) {
        if (mCallback == null) return;
        Log.i(TAG, "onSuccess: " + code);
        final CreateAccountCallback callback = mCallback;
        mCallback = null;

        NoOpCallback<JSONObject> tokenCallback = new NoOpCallback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(response);
            }

            @Override
            public void fail(AuthException exception) {
                // Failures flagged isNp keep the NP code and all others become BAD_RESPONSE; both
                // carry the exception's numeric code as text.
                if (exception.isNp) {
                    callback.error(CreateAccountErrorCode.NP.message(exception.getMessage()).code(exception.getCode() + ""));
                } else {
                    callback.error(CreateAccountErrorCode.BAD_RESPONSE.message(exception.getMessage()).code(exception.getCode() + ""));
                }
            }
        };
        // The code is exchanged in the environment resolved by the latest request, and one
        // callback object serves both the success path and the failure path.
        new TokenRequests.GetTokenExecutor(mEnvironment)
                .then(tokenCallback)
                .fail(tokenCallback)
                .execute(code);
        isInteractive = false;
    }
}
