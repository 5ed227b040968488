/*
 * Groups three promise steps that call the OAuth token endpoint at the environment's baseUri. They
 * exchange an authorization code for tokens, refresh with a refresh token, and delete a token
 * pair. Each step forwards its own then, fail and always callbacks to the request, so the
 * request's JSON reply or error becomes that step's outcome.
 */
package com.syvelor.vue.auth.session;

import android.util.Log;

import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.oauth.OAuthTokens;

import org.json.JSONObject;

public class TokenRequests {

  public static class DeleteTokenExecutor extends EnvironmentExecutor<Void, Void> {
    private String accessToken;
    private String refreshToken;

    public DeleteTokenExecutor(
        AuthEnvironment environment, String accessToken, String refreshToken) {

      super(environment);
      this.accessToken = accessToken;
      this.refreshToken = refreshToken;
    }

    @Override
    public DeleteTokenExecutor execute(Void in) {
      Log.i("auth", "Token.Delete.execute");

      // With either token missing there is nothing to delete, so the step resolves with null and
      // sends no request.
      if (accessToken == null || refreshToken == null) {
        resolve(null);
        return this;
      }

      OAuthTokens.token(environment.baseUri)
          .delete(accessToken, refreshToken)
          .success(thens())
          .fail(fails())
          .always(getAlways())
          .execute();
      return this;
    }
  }

  public static class RefreshTokenExecutor extends EnvironmentExecutor<String, JSONObject> {
    public RefreshTokenExecutor(AuthEnvironment environment) {
      super(environment);
    }

    @Override
    public RefreshTokenExecutor execute(String refreshToken) {
      Log.i("auth", "Token.Refresh.execute");

      // Sends the refresh token with the client credentials, plus redirect_uri and scope from the
      // environment as extra data.
      OAuthTokens.token(environment.baseUri)
          .refresh(refreshToken, environment.credentials)
          .data("redirect_uri", environment.redirectUri)
          .data("scope", environment.scope)
          .success(thens())
          .fail(fails())
          .always(getAlways())
          .execute();
      return this;
    }
  }

  public static class GetTokenExecutor extends EnvironmentExecutor<String, JSONObject> {

    public GetTokenExecutor(AuthEnvironment environment) {
      super(environment);
    }

    @Override
    public GetTokenExecutor execute(String code) {
      Log.i("auth", "Token.Get.execute");

      // Exchanges the code using the client credentials, sending the same redirect_uri and scope
      // data as the refresh step.
      OAuthTokens.token(environment.baseUri)
          .get(code, environment.credentials)
          .data("redirect_uri", environment.redirectUri)
          .data("scope", environment.scope)
          .success(thens())
          .fail(fails())
          .always(getAlways())
          .execute();

      // Returns this so the caller can keep chaining; the outcome arrives through the forwarded
      // callbacks.
      return this;
    }
  }
}
