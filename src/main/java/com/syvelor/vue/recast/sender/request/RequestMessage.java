/*
 * Base for every outbound cast request and the matcher for their replies. send serializes the
 * subclass with Gson and sends it on VueCastSession's protocol namespace. When a listener is
 * given, the request is also queued in the static pending list. Incoming RESPONSE and PROPERTY
 * messages reach forwardResponse and forwardProperty. These take the earliest matching pending
 * request, parse the reply into its responseClass, call its listener and remove it. All access to
 * pending is synchronized on the list.
 */
package com.syvelor.vue.recast.sender.request;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recast.CastModule;
import com.syvelor.vue.recast.VueCastSession;
import com.syvelor.vue.recast.sender.response.Listener;
import com.syvelor.vue.recast.sender.response.PropertyResponseMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMessage<T> {
    private static final String TAG = RequestMessage.class.getSimpleName();

    /**
     * Requests awaiting a reply, in send order. Only requests sent with a listener enter it, so
     * every entry has a listener to call.
     */
    protected static final List<RequestMessage> pending = new ArrayList<RequestMessage>();
    /**
     * transient keeps responseClass and listener out of the wire JSON; Gson also skips the static
     * fields.
     */
    protected transient Class<T> responseClass;
    protected static Gson gson = new Gson();

    /**
     * Serialized as msgType, and also the key that replies are matched on.
     */
    protected String msgType;

    protected transient Listener<T> listener;

    RequestMessage(String msgType, Class<T> responseClass) {
        this.msgType = msgType;
        this.responseClass = responseClass;
    }

    /**
     * Produces the wire JSON from all non-transient, non-static fields of the concrete subclass. A
     * serialization failure is logged and yields null.
     */
    @Override
    public String toString() {
        try {
            return gson.toJson(this);
        } catch (Throwable ex) {
            Logger2.error(TAG, "Failed serializing object: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The listener is stored even when the session check fails; in that case it gets onError and
     * nothing is queued. The check reads CastModule.session, while the send goes through
     * VueCastSession.castSession.
     */
    public void send(Listener<T> listener) {
        this.listener = listener;
        boolean hasListener = listener != null;

        if (CastModule.session == null)  {
            Logger2.error(TAG, "Attempt to send message in closed session");
            if (hasListener) {
                listener.onError("Attempt to send message in closed session");
            }
        } else {
            // Queued before the message goes out, so the pending entry exists by the time a reply
            // is handled.
            if (hasListener) {
                synchronized (pending) {
                    pending.add(this);
                }
            }

            String msg = this.toString();
            // auth requests carry an access token, so only their type goes into crash reports
            Crashlytics.setString("Cast (TX)", this instanceof AuthRequestMessage ? msgType : msg);
            VueCastSession.castSession.sendMessage(VueCastSession.protocolNamespace, msg);
        }
    }

    public void send() {
        this.send(null);
    }

    /**
     * Matches respondToMsgType against each pending msgType. With two pending seek requests, a
     * seek reply goes to the one sent first, and only that one is removed. A reply with no match
     * is dropped. The listener runs while the pending lock is held, and a missing respondToMsgType
     * is logged.
     */
    public static void forwardResponse(JSONObject msg) {

        RequestMessage target = null;

        try {
            String type = msg.getString("respondToMsgType");

            synchronized (pending) {
                for (RequestMessage pendingMsg : pending) {
                    if (pendingMsg.msgType.equals(type)) {
                        String msgText = msg.toString();
                        Object resp = gson.fromJson(msgText, pendingMsg.responseClass);
                        pendingMsg.listener.onResponse(resp);
                        target = pendingMsg;
                        break;
                    }
                }

                // Removal happens after the loop so the list is not modified while it is being
                // iterated.
                if (target != null) pending.remove(target);
            }
        } catch (JSONException ex) {
            Logger2.error(TAG, "Failed parsing receiver message: " + msg.toString());
        }
    }

    /**
     * Considers only getProperty requests and compares propertyName ignoring case, so adpods
     * matches a request for adPods. Because Throwable is caught, a failing cast, parse or listener
     * is logged instead of propagating.
     */
    public static void forwardProperty(JSONObject msg) {

        RequestMessage target = null;

        try {
            String propertyName = msg.getString("propertyName");

            synchronized (pending) {
                for (RequestMessage pendingMsg : pending) {
                    if (pendingMsg.msgType.equals("getProperty")) {
                        GetPropertyRequestMessage getMsg = (GetPropertyRequestMessage)pendingMsg;
                        if (getMsg.propertyName.equalsIgnoreCase(propertyName)) {
                            String msgText = msg.toString();
                            PropertyResponseMessage resp = (PropertyResponseMessage) gson.fromJson(msgText, pendingMsg.responseClass);

                            getMsg.listener.onResponse(resp);
                            target = pendingMsg;
                            break;
                        }
                    }
                }

                if (target != null) pending.remove(target);
            }
        } catch (Throwable ex) {
            Logger2.error(TAG, "Failed parsing receiver property message: " + msg.toString() );
        }
    }

}
