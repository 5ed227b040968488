/*
 * Routes commerce requests from the web page, chosen by the payload "message", to one of three
 * app-side handlers: upsell info, account creation and billing agreement. Each reply is built with
 * ResponseBuilder on path "commerce", stamped with type "RESPONSE" and the request's id, and sent
 * through JsBridge.getInstance(). Upsell info is answered at once from the UpsellProvider. Account
 * creation and billing agreement hand a callback object to their handler, which replies later.
 * Handlers are set from outside and cleared by destroy; while a handler is unset, its request gets
 * no reply.
 */
package com.syvelor.vue.webview.bridge;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommerceBridge extends BaseBridge<Object> implements MessageHandler {
    private CreateAccountHandler mOnCreateAccountHandler;
    private AmazonPayHandler mAmazonPayHandler;
    private UpsellProvider mUpsellHandler;
    public static final String TAG = CommerceBridge.class.getName();

    /**
     * Classes nested in an interface are implicitly public and static, so the bridge creates these
     * request and callback objects without a handler instance. Their package-private constructors
     * keep creation inside this package.
     */
    public interface CreateAccountHandler {
        public class CreateAccountRequest {
            public String localhost;
            /**
             * clientId starts as "commerce"; the other fields are read from the request payload.
             */
            public String clientId = "commerce";
            public String environment;
            public String zipCode;

            CreateAccountRequest(JSONObject payload) {
                this.environment = SafeJson.safeGetString(payload, "environment");
                this.localhost = SafeJson.safeGetString(payload, "localhost");
                this.zipCode = SafeJson.safeGetString(payload, "zipCode");
            }
        }

        public class CreateAccountCallback {
            private int mId;

            CreateAccountCallback(int id) {
                mId = id;
            }

            /**
             * Enum constants are single shared instances, so a code or message set through these
             * chained setters stays on that constant for every later use until it is set again.
             */
            public enum CreateAccountErrorCode {
                BAD_ARGUMENT,
                BAD_STATE,
                BAD_RESPONSE,
                CANCELLED,
                TIMEOUT,
                SSL,
                RESOURCE,
                HTTP,
                NP;
                public String code;
                public String message;

                public CreateAccountErrorCode code(String code) {
                    this.code = code;
                    return this;
                }

                public CreateAccountErrorCode message(String message) {
                    this.message = message;
                    return this;
                }

                public JSONObject toJSON() {
                    JSONObject obj = new JSONObject();
                    SafeJson.safePut(obj, "name", this.name());
                    SafeJson.safePut(obj, "code", code);
                    SafeJson.safePut(obj, "message", message);
                    return obj;
                }
            }

            /**
             * Sends the error's name, code and message under "error" in the payload.
             */
            public void error(CreateAccountErrorCode error) {
                send(new ResponseBuilder().addPayload("error", error.toJSON()));
            }

            public void success(JSONObject payload) {
                send(new ResponseBuilder().updatePayload(payload));

            }

            /**
             * Stamps path, message, type and id onto whichever builder error or success prepared,
             * so both replies share one envelope.
             */
            public void send(ResponseBuilder responseBuilder) {
                JSONObject getObj = responseBuilder
                        .setPath("commerce")
                        .setMessage("createAccount")
                        .build();

                SafeJson.safePut(getObj, "type", "RESPONSE");
                SafeJson.safePut(getObj, "id", mId);

                JsBridge.getInstance().send(getObj);
            }
        }

        void onRequestCreateAccount(CreateAccountRequest request, CreateAccountCallback callback);
    }

    public static class UpsellPackage {
        public String id;
        public String name;

        /**
         * A JSONException is swallowed, leaving whatever fields were put before it.
         */
        public JSONObject toJSON() {
            JSONObject result = new JSONObject();
            try {
                result.put("id", id);
                result.put("name", name);
            } catch (JSONException ignored) {

            }
            return result;
        }
    }

    /**
     * Serializes packages in list order into a "packages" array; an empty list gives an empty
     * array.
     */
    public static class UpsellInfo {
        public List<UpsellPackage> packages;

        public JSONObject toJSON() {
            JSONObject result = new JSONObject();
            JSONArray packageArray = new JSONArray();
            for (UpsellPackage upsellPackage : this.packages) {
                packageArray.put(upsellPackage.toJSON());
            }
            try {
                result.put("packages", packageArray);
            } catch (JSONException ignored) {

            }
            return result;
        }
    }

    /**
     * With no UpsellProvider the request is dropped without a reply. The id goes both into the
     * payload and at the top level of the reply, and the info's JSON sits under "data".
     */
    private void getUpsellInfo(int id) {
        if (mUpsellHandler != null) {
            UpsellInfo info = mUpsellHandler.getUpsellInfo();
            JSONObject response = new ResponseBuilder()
                    .addPayload("id", id)
                    .setPath("commerce")
                    .setMessage("getUpsellInfo")
                    .addPayload("data", info.toJSON())
                    .build();

            SafeJson.safePut(response, "type", "RESPONSE");
            SafeJson.safePut(response, "id", id);

            JsBridge.getInstance().send(response);
        }
    }

    public interface AmazonPayHandler {
        public class BillingAgreementRequest {
            BillingAgreementRequest(JSONObject request) {
            }
        }

        public class BillingAgreementCallback {
            private int mId;

            BillingAgreementCallback(int id) {
                mId = id;
            }

            /**
             * Sent as the create-account callback's error is, under message "getBillingAgreement".
             */
            public void error(CreateAccountHandler.CreateAccountCallback.CreateAccountErrorCode error) {
                JSONObject response = new ResponseBuilder()
                        .setPath("commerce")
                        .setMessage("getBillingAgreement")
                        .addPayload("error", error.toJSON())
                        .build();

                SafeJson.safePut(response, "type", "RESPONSE");
                SafeJson.safePut(response, "id", mId);

                JsBridge.getInstance().send(response);
            }
        }

        void getBillingAgreement(BillingAgreementRequest request, BillingAgreementCallback callback);
    }

    public interface UpsellProvider {
        UpsellInfo getUpsellInfo();
    }

    @Override
    public void onReceiveMessage(JSONObject jobj) {

    }

    public void onCreateAccount(CreateAccountHandler handler) {
        mOnCreateAccountHandler = handler;
    }

    public void setUpsellProvider(UpsellProvider provider) {
        mUpsellHandler = provider;
    }

    public void setAmazonPayHandler(AmazonPayHandler handler) {
        mAmazonPayHandler = handler;
    }

    CommerceBridge(JsBridge jsBridge) {
        super(jsBridge);
    }

    /**
     * Clears the three handlers after the base teardown, so requests after destroy get no reply.
     */
    @Override
    protected void destroy() {
        super.destroy();
        mOnCreateAccountHandler = null;
        mAmazonPayHandler = null;
        mUpsellHandler = null;
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jobj) {
        JSONObject payload = SafeJson.safeGetJson(jobj, "payload");
        // A missing id becomes 0.
        int id = SafeJson.safeGetInt(jobj, "id", 0);
        String message = SafeJson.safeGetString(payload, "message");

        Logger2.i(TAG, "onReceiveRequest: " + message);

        // A null message becomes the empty string, because switching on a null String throws. The
        // empty string, like any unknown message, matches no case and is ignored.
        switch (message == null ? "" : message) {
            case "getUpsellInfo":
                getUpsellInfo(id);
                break;
            case "createAccount":
                // Without a handler nothing is sent back, so the page's request stays unanswered.
                if (mOnCreateAccountHandler != null) {
                    mOnCreateAccountHandler.onRequestCreateAccount(new CreateAccountHandler.CreateAccountRequest(payload), new CreateAccountHandler.CreateAccountCallback(id));
                }
                break;
            case "getBillingAgreement":
                if (mAmazonPayHandler != null) {
                    mAmazonPayHandler.getBillingAgreement(new AmazonPayHandler.BillingAgreementRequest(payload), new AmazonPayHandler.BillingAgreementCallback(id));
                }
                break;
        }

        return null;
    }
}
