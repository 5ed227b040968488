/*
 * Runs the SSO authorize call and turns its Bundle reply into either an authorization code string
 * or an error for the promise chain. invoke starts the request with this object as the callback,
 * and run reads the reply. A login_required or invalid_grant answer can hand the work to a second,
 * interactive executor that takes over this one's callbacks. mSilent controls the 20-second
 * timeout, whether the request is interactive, and whether login errors are retried.
 */
package com.syvelor.vue.auth.session;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.auth.DuidGenerator;
import com.syvelor.vue.auth.SsoExecutor;
import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.error.AuthException.ErrorCode;
import com.syvelor.vue.core.util.Logger2;
import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.SsoServiceException;

public class AuthorizeExecutor extends SsoExecutor<Bundle, String>
    implements AccountManagerCallback<Bundle> {

  /**
   * Lets the caller supply the executor used for the interactive retry. Returning null falls back
   * to a default one.
   */
  public interface LoginRequiredListener {
    public AuthorizeExecutor onLoginRequired();
  }

  private AuthEnvironment mEnvironment;
  private Boolean mSilent;


  private LoginRequiredListener mOnLoginRequiredListener;

  public AuthorizeExecutor(Activity activity,
      AuthEnvironment environment, Boolean silent) {
    super(activity, (environment != null) ? environment.npEnvironment : null);

    mEnvironment = environment;
    mSilent = silent;
  }

  @Override
  protected long timeout() {
    // Only an explicit false returns -1; null and true both get 20,000 ms.
    if (mSilent != null && mSilent == false) return -1;
    return 1000L * 20L;
  }

  public boolean isSilent() {
    // Null counts as silent here, though run skips the login retry only when mSilent is true.
    return mSilent == null || mSilent;
  }

  public AuthorizeExecutor onLoginRequired(LoginRequiredListener listener) {
    mOnLoginRequiredListener = listener;
    return this;
  }

  @Override
  public void run(AccountManagerFuture<Bundle> future) {
    Log.i("auth", "Authorize.run");

    try {
      final Bundle result = future.getResult();
      if (result == null) {
        Log.i("auth", "Authorize.run(unexpected)");
        throw new AuthException(ErrorCode.UNEXPECTED_RESPONSE);
      }

      // An error entry decides the outcome before the status code or token is read.
      String error = result.getString("RhP");
      if (error != null) {
        int code = result.getInt("Lqz");

        Log.i("auth", "Authorize.run(error): " + error);

        switch (error) {
          case "login_required":
          case "invalid_grant":
            // A silent request breaks out and reports the error. Any other mSilent value, null
            // included, retries interactively and returns without ending this executor, whose
            // result then comes from the retry.
            if (mSilent != null && mSilent) break;
            onLoginRequired();
            return;
        }

        throw new AuthException(error, code, true);
      }

      // A missing status is taken as 200, so only a present value of 400 or more fails.
      int httpStatusCode = result.getInt("ndb", 200);
      Log.i("auth", "Authorize.run(status code): " + httpStatusCode);
      if (httpStatusCode >= 400) {
        throw new AuthException("http", httpStatusCode)
            .networkStatusCode(httpStatusCode);
      }

      String code = result.getString("authtoken");

      Log.i("auth", "Authorize.run(result)");
      // A reply with neither an error nor a token is reported as a timeout.
      if (code == null) {
        throw new AuthException(ErrorCode.TIMEOUT);
      }

      Log.i("auth", "Authorize.run(code)");
      onExecutorEnd(code);
    } catch (OperationCanceledException e) {
      onExecutorEnd(new AuthException(ErrorCode.OPERATION_CANCELLED));
    } catch(Exception e) {
      // AuthExceptions thrown above also land here and end the executor with that exception.
      Log.i("auth", "Authorize.run(e): " + e);
      onExecutorEnd(e);
    }
  }

  @Override
  protected AccountManagerFuture<Bundle> invoke(SsoClient client) throws
      SsoException, SsoServiceException {
    // Only an explicit false makes the request interactive, and the negated flag is passed to
    // getExternalQueries.
    boolean interactive = (mSilent != null && mSilent == false);

    // The upgraded scope is saved to the "OAuth" preferences and set on mEnvironment before
    // client.authorize reads mEnvironment.scope below.
    if (interactive && mEnvironment.scopeUpgrade != null) {
      // persist the upgraded scope and use it from now on
      getActivity().getApplicationContext()
          .getSharedPreferences("OAuth", Context.MODE_PRIVATE)
          .edit().putString("scope", mEnvironment.scopeUpgrade).apply();

      mEnvironment.scope = mEnvironment.scopeUpgrade;
    }

    return client.authorize(getActivity(),
        mEnvironment.getClientId(),
        mEnvironment.scope,
        mEnvironment.redirectUri,
        mEnvironment.serviceEntity,
        getExternalQueries(mEnvironment, DuidGenerator.getDUID(getActivity()), !interactive),
        this,
        null);
  }

  @Override
  protected void doExecutorEnd() {
    super.doExecutorEnd();
    // Drops the listener once the executor ends, so a finished executor holds no reference to it.
    mOnLoginRequiredListener = null;
  }

  @Override
  protected void onTimeout() {
    Logger2.i("auth", "onTimeout");
    super.onTimeout();
    // After the base class handles the timeout, the promise is rejected with a TIMEOUT error.
    reject(new AuthException(ErrorCode.TIMEOUT));
  }

  private void onLoginRequired() {
    // Stops this executor's timer so it cannot fire while the interactive retry runs.
    clearTimeout();

    LoginRequiredListener listener = mOnLoginRequiredListener;
    AuthorizeExecutor target = null;
    if (listener != null) {
      target = listener.onLoginRequired();
    }

    if (target == null) {
      target = new AuthorizeExecutor(getActivity(), mEnvironment, false);
    }

    // Passes this executor's then, fail and always callbacks to the target, so callers of the
    // first request receive the retry's outcome.
    target
        .then(thens())
        .fail(fails())
        .always(getAlways())
        .execute(null);
  }
}
