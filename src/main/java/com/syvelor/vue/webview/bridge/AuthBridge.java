/*
 * Turns auth requests from the web page into calls on a registered AuthRequestHandler, and sends
 * results back as responses that carry the request's id. The payload "message" picks the action,
 * and "cancel" goes to the CancelListener instead. signIn and signOut answer through
 * AuthResultListener callbacks, which this class turns into signIn or signOut responses that echo
 * the request path. login, logout, token and accessToken answer through ResponseCallback
 * subclasses, which reply on the fixed path "auth". The handler and listener are set from outside
 * and cleared by destroy, so requests that arrive before they are set, or after destroy, get no
 * reply.
 */
package com.syvelor.vue.webview.bridge;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.oauth.OAuthTokens;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.webview.bridge.JsBridge.ApiMessageType;

import org.json.JSONObject;

public class AuthBridge extends BaseBridge<Object> {

    private static final String TAG = "VuePrime_" + AuthBridge.class.getSimpleName();

    /**
     * Maps the payload "message" string to an action. fromApiValue needs an exact, case-sensitive
     * match and returns null for anything else, including a missing message, which the request
     * handler then treats as unhandled.
     */
    private enum RequestType {

        SignIn("signIn"),

        SignOut("signOut"),

        Login("login"),

        Logout("logout"),

        Token("token"),

        ClearTokens("clearTokens"),

        AccessToken("accessToken"),

        Cancel("cancel");

        private final String apiValue;
        RequestType(String apiValue) { this.apiValue = apiValue; }
        static RequestType fromApiValue(String apiValue) {
            for (RequestType ps : values()) {
                if (ps.apiValue.equals(apiValue)) {
                    return ps;
                }
            }
            return null;
        }

    }

    public interface CancelListener {
        public void onCancel();
    }

    /**
     * Callback for signIn and signOut. The bridge ignores onSignedOut during sign-in and
     * onSignedIn during sign-out, so each flow ends only through its own success method or
     * onError.
     */
    public interface AuthResultListener {
        void onSignedIn(boolean silent, String accessToken);
        void onError(boolean silent, Integer errorCode, String errorMessage);
        void onSignedOut();
    }

    /**
     * Implemented on the app side. The bridge passes the request's npsso value as npsso to signIn
     * and as the code to login and accessToken, and silent may be null when the payload has no
     * such key.
     */
    public interface AuthRequestHandler {
        public void signIn(String environment,String npsso, AuthResultListener callback);

        public void signOut(String environment,AuthResultListener callback);

        public void login(String environment,Boolean silent,String code, OAuthTokens.AbstractCallback<JSONObject> callback);

        public void logout(String environment,OAuthTokens.AbstractCallback<JSONObject> callback);

        public void clearTokens();

        public void accessToken(String environment,Boolean silent,String code, OAuthTokens.AbstractCallback<JSONObject> callback);

        public void token(String environment, OAuthTokens.AbstractCallback<JSONObject> callback);
    }

	private AuthBridge.AuthRequestHandler authRequestHandler;
    private AuthBridge.CancelListener        cancelListener;
	private final String AuthType = "auth";

    AuthBridge(JsBridge jsBridge) {
        super(jsBridge);
    }

    /**
     * Runs the base teardown first, which drops listeners and the JsBridge reference, then
     * releases the handler and cancel listener so that later requests are dropped.
     */
    @Override
    protected void destroy() {
        super.destroy();
		authRequestHandler = null;
        cancelListener     = null;
    }

    /**
     * When errorMessage is non-null, the payload gets errorMessage, plus errorCode if it is
     * present. Otherwise a non-null token is sent under both accessToken and
     * grantCode. silent is always included.
     */
    private void sendSignInResult(int id,String path,final String accessToken,
                                  final Integer errorCode, final boolean silent, final String errorMessage) {
		JSONObject payload = new JSONObject();
		try {



            // Records a login event with Crashlytics Answers for every result. It counts as a
            // success only when there is no error message and a token is present.
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod(silent?"Silent":"Interactive")
                    .putSuccess(errorMessage==null&&accessToken!=null));


			payload.put("silent", silent);

			if ( errorMessage != null ) {
				payload.put("errorMessage", errorMessage);
				if ( errorCode != null ) {
					payload.put("errorCode", errorCode);
				}
			} else if ( accessToken != null ) {
				payload.put("accessToken", accessToken);
				payload.put("grantCode", accessToken);

			}

			// The builder fills in message and payload; type, id and path are then written on top
			// so the page can match this reply to its request. Any failure while building or
			// sending is caught below and only logged, and the page then receives nothing.
			JSONObject outJson = new ResponseBuilder()
					.setMessage("signIn")
					.updatePayload(payload)
					.build();
			SafeJson.safePut(outJson, "type", ApiMessageType.Response.apiValue);
			SafeJson.safePut(outJson, "id", id);
			SafeJson.safePut(outJson, "path", path);

			mJavascriptBridge.send(outJson);
		} catch (Throwable t) {
			Log.e(TAG, "Failed adding location to JSON obj");
		}
    }

    /**
     * Replies to a signOut request. silent is always true here, and errorCode goes in only
     * alongside a non-null errorMessage, so a success reply carries just silent.
     */
    private void sendSignOutResult(int id,String path,final int errorCode, final String errorMessage) {
		JSONObject payload = new JSONObject();
		try {

			payload.put("silent", true);
			if ( errorMessage != null ) {
				payload.put("errorMessage", errorMessage);
				payload.put("errorCode", errorCode);
			}
			JSONObject outJson = new ResponseBuilder()
					.setMessage("signOut")
					.updatePayload(payload)
					.build();
			SafeJson.safePut(outJson, "type", ApiMessageType.Response.apiValue);
			SafeJson.safePut(outJson, "id", id);
			SafeJson.safePut(outJson, "path", path);

			mJavascriptBridge.send(outJson);
		} catch (Throwable t) {
			Log.e(TAG, "Failed adding location to JSON obj");
		}
    }

    /**
     * Adapts an OAuthTokens callback into the reply for one request: success and failure both send
     * a response with the stored id on path "auth", named by the subclass's message(). It sends
     * through JsBridge.getInstance() rather than the bridge's own field, so it holds no reference
     * to the AuthBridge.
     */
    private abstract static class ResponseCallback extends OAuthTokens.AbstractCallback<JSONObject> {
        private int mId;


        ResponseCallback(int id) {
            mId = id;
        }

        protected void send(JSONObject payload) {
            JSONObject getObj = new ResponseBuilder()
                    .setPath("auth")
                    .setMessage(message())
                    .updatePayload(payload)
                    .build();
            SafeJson.safePut(getObj, "type", ApiMessageType.Response.apiValue);
            SafeJson.safePut(getObj, "id", mId);
            Log.i(TAG, "send: " + message());

            JsBridge.getInstance().send(getObj);
        }

        @Override public void success(JSONObject data) {
            send(data);
        }

        /**
         * A failure is sent as an ordinary response whose payload is the error's JSON, with the
         * same type as a success.
         */
        @Override public void fail(AuthException error) {
            send(error.toJSON());
        }

        abstract String message();
    }


    private static class LoginCallback extends AuthBridge.ResponseCallback {
        LoginCallback(int id) { super(id); }
        @Override String message() { return "login"; }
    }

    private static class LogoutCallback extends AuthBridge.ResponseCallback {
        LogoutCallback(int id) { super(id); }
        @Override String message() { return "logout"; }
    }

    private static class TokenCallback extends AuthBridge.ResponseCallback {
        TokenCallback(int id) { super(id); }
        @Override String message() { return "token"; }
    }

    private static class AccessTokenCallback extends AuthBridge.ResponseCallback {
        AccessTokenCallback(int id) { super(id); }
        @Override String message() { return "accessToken"; }
    }

    /**
     * Always returns null; any reply is sent later through the bridge by a callback.
     */
    @Override
    public JSONObject _onReceiveRequest(JSONObject jobj) {


		JSONObject payload = SafeJson.safeGetJson(jobj, "payload");

		AuthBridge.RequestType requestType = AuthBridge.RequestType.fromApiValue(SafeJson.safeGetString(payload, "message"));
		// A cancel is checked before the handler, so it works even with no AuthRequestHandler set.
		// With no CancelListener it falls through and ends up logged as unhandled.
		if ( cancelListener != null && requestType == AuthBridge.RequestType.Cancel){
			cancelListener.onCancel();
			return null;
		}

		if ( requestType == null || authRequestHandler == null) {
			log("onRequestReceived :: requestType not handled for json %s", jobj);
			return null;
		}
		// A missing id becomes 0, and the page receives 0 in the reply.
		Integer id = SafeJson.safeGetInteger(jobj, "id");
		if (id == null) id = 0;
		String path = SafeJson.safeGetString(jobj, "path");
        String environment = SafeJson.safeGetString(payload,"environment");
        String npsso = SafeJson.safeGetString(payload, "npsso");
        // silent stays null, not false, when the key is absent, and login and accessToken receive
        // it as it is.
        Boolean silent = null;
        if (payload != null && payload.has("silent")) {
            silent = SafeJson.safeGetBoolean(payload, "silent");
        }
		switch (requestType) {
            case SignIn: {
                // id is reassigned above, so it is not effectively final; these final copies let
                // the anonymous listener capture id and path.
                final int id0 = id;
                final String path0 = path;
                authRequestHandler.signIn(environment, npsso, new AuthResultListener() {
                    @Override
                    public void onSignedIn(boolean silent, String accessToken) {

                        // The -1 errorCode is never written into the payload, because errorMessage
                        // is null.
                        sendSignInResult(id0, path0, accessToken, -1, silent, null);
                    }

                    @Override
                    public void onError(boolean silent, Integer code, String error) {
                        sendSignInResult(id0, path0, null, code, silent, error);
                    }

                    @Override
                    public void onSignedOut() {
                    }
                });
                break;
            }
            case SignOut: {

                final int id0 = id;
                final String path0 = path;

                authRequestHandler.signOut(environment, new AuthResultListener() {
                    @Override
                    public void onSignedIn(boolean silent, String accessToken) {
                    }

                    @Override
                    public void onError(boolean silent, Integer code, String error) {
                        sendSignOutResult(id0, path0, code, error);
                    }

                    @Override
                    public void onSignedOut() {
                        sendSignOutResult(id0, path0, -1, null);
                    }
                });
                break;
            }
            case Login:

                authRequestHandler.login(environment, silent, npsso, new AuthBridge.LoginCallback(id));

				break;

			case Logout:

                authRequestHandler.logout(environment, new AuthBridge.LogoutCallback(id));

                break;

			case Token:

				authRequestHandler.token(environment, new AuthBridge.TokenCallback(id));

				break;

			// clearTokens takes no callback, so this request gets no reply.
			case ClearTokens:
                authRequestHandler.clearTokens();

				break;

			case AccessToken:


                authRequestHandler.accessToken(environment, silent, npsso, new AuthBridge.AccessTokenCallback(id));

				break;

			default:
				log("onRequestReceived :: requestType not handled for json %s", jobj);
		}
        return null;
    }

    // Public Methods
    public void setAuthRequestHandler(AuthRequestHandler authRequestHandler) {
        this.authRequestHandler = authRequestHandler;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onReceiveMessage(JSONObject jsonMessage) {

    }
}
