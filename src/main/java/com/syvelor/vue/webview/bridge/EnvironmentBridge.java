/*
 * Connects native code to a web page for the "environment" channel, in three directions. The
 * public on* methods push native events such as network, pause, resume, keyboard and font-scale
 * changes to the page as messages. onReceiveMessage maps a page message's "message" name through
 * MessageType to one notify method, which passes it to listeners. Most go to the
 * EnvironmentListeners from listenersCopy(), while busy, failover and forced-immersive events use
 * this class's own lists. _onReceiveRequest maps a page request through RequestType to a provider
 * and returns a built JSON response or null; destroy() drops the providers and empties the lists.
 */
package com.syvelor.vue.webview.bridge;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.webview.model.FontScaleInfo;

public class EnvironmentBridge extends BaseBridge<EnvironmentBridge.EnvironmentListener> implements MessageHandler {
    /**
     * Log tag: the fixed prefix plus this class's simple name, used by onConfigurationChanged and
     * getLocalStorageResponse.
     */
    private static final String TAG = "VuePrime_" + EnvironmentBridge.class.getSimpleName();
    
    /**
     * Path set on every outgoing message built by the on* methods, so the page can route them to
     * its environment handler.
     */
    private final String EnvironmentType = "environment";
    /**
     * Providers answer page requests; each stays null until its setter runs, and destroy() resets
     * all three to null.
     */
    private DeviceInfoProvider deviceInfoRequestHandler;
    private LocalStorageProvider localStorageRequestHandler;
    private AccountInfoProvider accountInfoRequestHandler;
    /**
     * These three lists are separate from the EnvironmentListeners from listenersCopy(); the add
     * methods keep them free of duplicates.
     */
    private List<BusyListener> mOnBusyListeners = new ArrayList<>();
    private List<LayoutListener> mOnLayoutListeners = new ArrayList<>();
    private List<FailoverListener> mOnFailoverListeners = new ArrayList<>();

    EnvironmentBridge(JsBridge jsBridge) {
        super(jsBridge);
    }

    @Override
    protected void destroy() {
        // The base teardown runs first; afterwards the providers are nulled so later requests
        // yield null. The lists are emptied in place, so adding listeners after destroy() still
        // works.
        super.destroy();
        deviceInfoRequestHandler = null;
        localStorageRequestHandler = null;
        accountInfoRequestHandler = null;
        mOnBusyListeners.clear();
        mOnLayoutListeners.clear();
        mOnFailoverListeners.clear();
    }

    /**
     * Sends all four connection values and the connected flag together, so the page can compare
     * the previous type with the new one in one event.
     */
    public void onNetworkChanged(boolean isConnected, String previousConnectionType, String newConnectionType, String cellularType) {
        sendMessage(new MessageBuilder()
            .setPath(EnvironmentType)
            .setMessage("onNetworkChanged")
            .addPayload("previousConnectionType", previousConnectionType)
            .addPayload("newConnectionType", newConnectionType)
            .addPayload("cellularType", cellularType)
            .addPayload("isConnected", isConnected)
            .build());
    }

    /**
     * Forwards how long the app stayed paused, in seconds, and whether the screen was locked since
     * the last resume.
     */
    public void onResume(long secondsInPausedState, boolean screenLockedSinceLastResume) {
        sendMessage(new MessageBuilder()
            .setPath(EnvironmentType)
            .setMessage("onResume")
            .addPayload("secondsInPausedState", secondsInPausedState)
            .addPayload("screenLockedSinceLastResume", screenLockedSinceLastResume)
            .build());
    }

    public void onPause() {
        sendMessage(new MessageBuilder()
            .setPath(EnvironmentType)
            .setMessage("onPause")
            .build());
    }

    public void onKeyboardVisibilityChange(boolean isVisible) {
        sendMessage(new MessageBuilder()
            .setPath(EnvironmentType)
            .setMessage("onKeyboardVisibilityChange")
            .addPayload("isVisible", isVisible)
            .build());
    }

    /**
     * The whole send is wrapped because configuration.toJson() may throw, and so may a null
     * configuration. Any Throwable is logged without its details, and no message is sent.
     */
    public void onConfigurationChanged(FontScaleInfo configuration) {
        try {
            sendMessage(new MessageBuilder()
                .setPath(EnvironmentType)
                .setMessage("onConfigurationChanged")
                .addPayload("configuration", configuration.toJson())
                .build());
        } catch (Throwable e) {
            Log.e(TAG, "Failed updating config");
        }
    }

    @Override
    public void onReceiveMessage(JSONObject json) {
        // Only the "payload" object is used; its "message" field chooses the handler and its other
        // fields carry the arguments.
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        String msg = SafeJson.safeGetString(payload, "message");

        // fromApiValue matches names exactly and case-sensitively; unknown or missing names give
        // null, so such messages are logged and dropped.
        MessageType enumMsg = MessageType.fromApiValue(msg);
        if (enumMsg == null) {
            log("onJsonReceived :: no detected message for json %s", json.toString());
            return;
        }

        switch (enumMsg) {
            case GetConfiguration:
                notifyGetConfiguration();
                break;
            case ReqPayload:
                String reqPayload = SafeJson.safeGetString(payload, "value");
                // An empty reqPayload is not forwarded; it is only logged with the whole incoming
                // JSON.
                if (!SafeJson.isNullOrEmpty(reqPayload)) {
                    notifyReqPayload(reqPayload);
                } else {
                    log("onJsonReceived :: no reqPayload found in payload of json %s", json.toString());
                }
                break;
            case ChannelList:
                // The value arrives as JSON array text and is flattened by removing brackets, all
                // whitespace and double quotes, then split on commas. For example, ["a", "b c"]
                // becomes {"a", "bc"}, so whitespace inside an entry is lost too. An empty value
                // still yields a one-element array holding an empty string, and so does a missing one.
                notifyChannelList(payload.optString("value").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "").replaceAll("\"", "").split(","));
                break;
            case GNChannelList:
                // Unlike ChannelList, the whole payload object reaches the listeners unparsed,
                // including its "message" field.
                notifyGNChannelList(payload);
                break;
            case ExitApplication:
                notifyExitApplication();
                break;
            case NetworkError:
                notifyNetworkError();
                break;
            case OpenURL:
                notifyOpenURL(SafeJson.safeGetString(payload, "url"));
                break;
            case SetOrientation:
                notifySetOrientation(SafeJson.safeGetString(payload, "value"));
                break;
            case UpgradeApp:
                notifyUpgradeApp();
                break;
            case ForceImmersive:
                String webViewNormal = SafeJson.safeGetString(payload, "value");
                String overlayViewPort = SafeJson.safeGetString(payload, "overlay");
                // Only the exact string "true" counts as true; a missing field, "TRUE", or "1" all
                // give false. For example, value "true" with no overlay field gives (true, false).
                notifyForceImmersive(webViewNormal != null && webViewNormal.equals("true"), overlayViewPort != null && overlayViewPort.equals("true"));
                break;
            case SendFeedback:
                notifySendFeedback(SafeJson.safeGetString(payload, "version"), SafeJson.safeGetString(payload, "origin"));
                break;
            case SetToken:
                notifySetToken(SafeJson.safeGetString(payload, "value"));
                break;
            case SetRemoteConfig:
                notifySetRemoteConfig(SafeJson.safeGetString(payload, "value"));
                break;
            case IsBusy:
                // Busy updates reach only the BusyListener list, not the EnvironmentListeners.
                notifyBusy(SafeJson.safeGetBoolean(payload, "value"));
                break;
            case SetFeatures:
                // The entire payload is passed on as JSON text, "message" key included, so
                // listeners must parse it themselves.
                notifyFeatures(payload.toString());
                break;
            case SetLocalStorage:
                notifyLocalStorage(payload.toString());
                break;
            case SetProfile:
                notifySetProfile(SafeJson.safeGetString(payload, "profileId"), SafeJson.safeGetBoolean(payload, "isAutoProfile"));
                break;
            case IsFailover:
                // Failover updates reach only the FailoverListener list.
                notifyFailover(SafeJson.safeGetBoolean(payload, "value"));
                break;
        }
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject json) {
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        String msg = SafeJson.safeGetString(payload, "message");

        RequestType enumMsg = RequestType.fromApiValue(msg);
        if (enumMsg != null) {
            switch (enumMsg) {
                case DeviceInfo:
                    return getDeviceInfoResponse();
                case AccountInfo:
                    return getAccountInfo();
                // With no local-storage provider this case falls out of the switch to return null,
                // rather than the empty-payload reply getLocalStorageResponse would build.
                case GetLocalStorage:
                    if (localStorageRequestHandler != null) {
                        return getLocalStorageResponse();
                    }
            }
        } else {
            log("onRequestReceived :: requestType not handled for json %s", json);
        }

        return null;
    }

    public void setDeviceInfoRequestHandler(DeviceInfoProvider deviceInfoRequestHandler) {
        this.deviceInfoRequestHandler = deviceInfoRequestHandler;
    }

    public void setAccountInfoRequestHandler(AccountInfoProvider accountInfoRequestHandler) {
        this.accountInfoRequestHandler = accountInfoRequestHandler;
    }

    public void setLocalStorageRequestHandler(LocalStorageProvider localStorageRequestHandler) {
        this.localStorageRequestHandler = localStorageRequestHandler;
    }
    
    public void addOnBusyListener(BusyListener l) {
        // Membership is tested with equals(), so a listener added twice is stored once and a
        // single remove call unregisters it.
        if (!mOnBusyListeners.contains(l)) {
            mOnBusyListeners.add(l);
        }
    }

    public void removeOnBusyListener(BusyListener l) {
        mOnBusyListeners.remove(l);
    }

    public void addOnLayoutListener(LayoutListener l) {
        if (!mOnLayoutListeners.contains(l)) {
            mOnLayoutListeners.add(l);
        }
    }
    
    public void removeOnLayoutListener(LayoutListener l) {
        mOnLayoutListeners.remove(l);
    }

    public void addOnFailoverListener(FailoverListener l) {
        if (!mOnFailoverListeners.contains(l)) {
            mOnFailoverListeners.add(l);
        }
    }
    
    public void removeOnFailoverListener(FailoverListener l) {
        mOnFailoverListeners.remove(l);
    }

    //
    // region RESPONSE GENERATION -----------------------------------------------------------------
    //

    private enum RequestType {
        /**
         * Each constant's apiValue is the exact request name the page sends in payload.message.
         */
        DeviceInfo("deviceInfo"),
        GetLocalStorage("getLocalStorage"),
        AccountInfo("accountInfo");

        private final String apiValue;

        RequestType(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Linear scan over the constants; a null name never matches because equals(null) is false,
         * so it returns null.
         */
        static RequestType fromApiValue(String name) {
            for (RequestType m : RequestType.values()) {
                if (m.apiValue.equals(name)) {
                    return m;
                }
            }

            return null;
        }
    }

    private JSONObject getDeviceInfoResponse() {
        // Reads the field into a local once, so the null check and the call use the same provider
        // even if the setter or destroy() runs in between.
        DeviceInfoProvider deviceInfoRequestHandler = this.deviceInfoRequestHandler;
        if (deviceInfoRequestHandler != null) {
            // The provider's DeviceInfo is serialized through its own toJson(), so the keys follow
            // that method.
            JSONObject updatePayload = deviceInfoRequestHandler.getDeviceInfo().toJson();
            return new ResponseBuilder()
                .setMessage("deviceInfo")
                .updatePayload(updatePayload)
                .build();
        } else {
            return null;
        }
    }

    private JSONObject getAccountInfo() {
        AccountInfoProvider accountInfoRequestHandler = this.accountInfoRequestHandler;
        if (accountInfoRequestHandler != null) {
            AccountInfo ai = accountInfoRequestHandler.getAccountInfo();
            try {
                JSONObject payload = new JSONObject();
                // info and token must be JSON object text; anything else, including null, makes
                // the constructor throw and the whole reply becomes null.
                payload.put("info", new JSONObject(ai.info));
                payload.put("token", new JSONObject(ai.token));
                // reqPayload is stored as a plain string, not parsed, unlike info and token.
                payload.put("reqPayload", ai.reqPayload);
                return new ResponseBuilder()
                    .setMessage(RequestType.AccountInfo.apiValue)
                    .updatePayload(payload)
                    .build();

            } catch (Exception e) {
                // Any failure, including a null AccountInfo from the provider, yields null rather
                // than a partial response.
                return null;
            }
        } else {
            return null;
        }
    }

    private JSONObject getLocalStorageResponse() {
        LocalStorageProvider localStorageRequestHandler = this.localStorageRequestHandler;
        if (localStorageRequestHandler != null) {
            try {
                // The provider returns JSON object text, which is parsed so its fields become the
                // reply payload.
                JSONObject ls = new JSONObject(localStorageRequestHandler.getLocalStorage());
                Logger2.i(TAG, "getLocalStorageResponse localStorage=" + ls.toString());
                // the stored payload carries the page's own "message"; the reply's name goes last
                return new ResponseBuilder()
                    .updatePayload(ls)
                    .setMessage("getLocalStorage")
                    .build();
            } catch (JSONException e) {
                // invalid stored JSON falls back to an empty payload below
            }
        }
        // Reached both when parsing fails and when no provider is set, so the page always gets a
        // getLocalStorage reply with an empty payload in those cases.
        return new ResponseBuilder()
            .setMessage("getLocalStorage")
            .updatePayload(new JSONObject())
            .build();
    }

    // endregion

    //
    // region NOTIFY ------------------------------------------------------------------------------
    //

    private enum MessageType {
        /**
         * Each apiValue is the exact name the page sends in payload.message for a one-way message;
         * onReceiveMessage has one case for each constant.
         */
        GetConfiguration("getConfiguration"),
        ReqPayload("reqPayload"),
        ChannelList("channelList"),
        GNChannelList("gnChannelList"),
        ExitApplication("exitApplication"),
        NetworkError("networkError"),
        OpenURL("openURL"),
        SetOrientation("setOrientation"),
        UpgradeApp("upgradeApp"),
        ForceImmersive("forceImmersive"),
        SendFeedback("sendFeedback"),
        SetToken("setToken"),
        SetRemoteConfig("setRemoteConfig"),
        IsBusy("isBusy"),
        SetFeatures("setFeatures"),
        SetLocalStorage("setLocalStorage"),
        SetProfile("setProfile"),
        IsFailover("isFailover");

        private final String apiValue;

        MessageType(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Same exact-match lookup as RequestType; a null or unknown name gives null.
         */
        static MessageType fromApiValue(String name) {
            for (MessageType m : MessageType.values()) {
                if (m.apiValue.equals(name)) {
                    return m;
                }
            }

            return null;
        }
    }

    private void notifyGetConfiguration() {
        // Each notify method calls the same callback on every listener from listenersCopy(), in
        // the order it returns them.
        for (EnvironmentListener l : listenersCopy()) {
            l.getConfiguration();
        }
    }

    private void notifyReqPayload(String payload) {
        for (EnvironmentListener l : listenersCopy()) {
            l.reqPayload(payload);
        }
    }

    private void notifyChannelList(String[] value) {
        for (EnvironmentListener l : listenersCopy()) {
            l.channelList(value);
        }
    }

    private void notifyGNChannelList(JSONObject value) {
        for (EnvironmentListener l : listenersCopy()) {
            l.gnChannelList(value);
        }
    }

    private void notifyExitApplication() {
        for (EnvironmentListener l : listenersCopy()) {
            l.exitApplication();
        }
    }

    private void notifyNetworkError() {
        for (EnvironmentListener l : listenersCopy()) {
            l.networkError();
        }
    }

    private void notifyOpenURL(String url) {
        for (EnvironmentListener l : listenersCopy()) {
            l.openURL(url);
        }
    }

    private void notifySetOrientation(String value) {
        for (EnvironmentListener l : listenersCopy()) {
            l.setOrientation(value);
        }
    }

    private void notifyUpgradeApp() {
        for (EnvironmentListener l : listenersCopy()) {
            l.upgradeApp();
        }
    }

    private void notifyForceImmersive(Boolean webViewNormal, Boolean overlayViewPort) {
        // Layout listeners are told first, then EnvironmentListeners, both with the same two
        // flags; iterating a fresh ArrayList lets a listener remove itself during the loop.
        for (LayoutListener l : new ArrayList<>(mOnLayoutListeners)) {
            l.onForceImmersive(webViewNormal, overlayViewPort);
        }
        
        for (EnvironmentListener l : listenersCopy()) {
            l.onForceImmersive(webViewNormal, overlayViewPort);
        }
    }

    private void notifySendFeedback(String version, String origin) {
        for (EnvironmentListener l : listenersCopy()) {
            l.sendFeedback(version, origin);
        }
    }

    private void notifySetToken(String token) {
        for (EnvironmentListener l : listenersCopy()) {
            l.setToken(token);
        }
    }

    private void notifySetRemoteConfig(String remoteConfig) {
        for (EnvironmentListener l : listenersCopy()) {
            l.setRemoteConfig(remoteConfig);
        }
    }

    public void notifyBusy(boolean busy) {
        // Iterate over the copy of the listeners to avoid ConcurrentModificationException
        // in case the iterated listeners unregister themselves on busy events
        for (BusyListener l : new ArrayList<>(mOnBusyListeners)) {
            // The second argument is always false for busy events that arrive from the page.
            l.onBusy(busy, false);
        }
    }

    public void notifyFailover(boolean isFailover) {
        // Iterates a snapshot so a listener can unregister itself while being notified.
        for (FailoverListener l : new ArrayList<>(mOnFailoverListeners)) {
            l.onFailover(isFailover);
        }
    }

    /**
     * Public, so native code can also push a features string to the EnvironmentListeners without a
     * page message.
     */
    public void notifyFeatures(String features) {
        for (EnvironmentListener l : listenersCopy()) {
            l.setFeatures(features);
        }
    }

    public void notifyLocalStorage(String localStorage) {
        for (EnvironmentListener l : listenersCopy()) {
            l.setLocalStorage(localStorage);
        }
    }

    public void notifySetProfile(String profileId, boolean isAutoProfile) {
        for (EnvironmentListener l : listenersCopy()) {
            l.setProfile(profileId, isAutoProfile);
        }
    }

    // endregion

    //
    // region HELPER CLASSES ----------------------------------------------------------------------
    //

    public interface EnvironmentListener {
        /**
         * Callbacks invoked by the notify methods; each gets the values read from the page
         * message's payload, already converted as onReceiveMessage shows.
         */
        void getConfiguration();

        void reqPayload(String payload);

        void channelList(String[] value);

        void gnChannelList(JSONObject value);

        void exitApplication();

        void networkError();

        void openURL(String url);

        void setOrientation(String value);

        void upgradeApp();

        /**
         * showClose receives the page's "value" flag and overlayViewport its "overlay" flag.
         */
        void onForceImmersive(Boolean showClose, Boolean overlayViewport);

        void sendFeedback(String version, String origin);

        void setToken(String token);

        void setRemoteConfig(String remoteConfig);

        void setFeatures(String features);

        void setLocalStorage(String localStorage);

        void setProfile(String profileId, boolean isAutoProfile);
    }

    /**
     * Supplies the device snapshot for each deviceInfo request; it is called anew for each
     * request.
     */
    public interface DeviceInfoProvider {
        EnvironmentBridge.DeviceInfo getDeviceInfo();
    }

    public static class DeviceInfo {
        /**
         * Every field except clientId and the two screen sizes is final and fixed at construction.
         */
        private final String deviceType;
        private final boolean isAmazon;
        private final String deviceId;
        private final String apkVersion;
        private final String clientType;
        private final String buildType;
        private final String uuid;
        private final int sdkVersion;
        private final String networkConnection;
        private final String rt;
        private final String t2;
        private final String t3;
        private final String cellularType;
        /**
         * Not set by the constructor; it is filled through the fluent clientId() call, so toJson()
         * writes it unset unless that call was made.
         */
        private String clientId;
        private int orientationScreenWidth;
        private int orientationScreenHeight;

        public DeviceInfo(String deviceType, boolean isAmazon, String deviceId, String apkVersion, String clientType, String buildType, String uuid, int sdkVersion, String networkConnection, String rt, String t2, String t3, String cellularType, int orientationScreenWidth, int orientationScreenHeight) {
            this.deviceType = deviceType;
            this.isAmazon = isAmazon;
            this.deviceId = deviceId;
            this.apkVersion = apkVersion;
            this.clientType = clientType;
            this.buildType = buildType;
            this.uuid = uuid;
            this.sdkVersion = sdkVersion;
            this.networkConnection = networkConnection;
            this.rt = rt;
            this.t2 = t2;
            this.t3 = t3;
            this.cellularType = cellularType;
            this.orientationScreenWidth = orientationScreenWidth;
            this.orientationScreenHeight = orientationScreenHeight;
        }

        /**
         * Builds a fresh JSONObject on each call. The two orientation sizes are written under the
         * keys initialScreenWidth and initialScreenHeight.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            SafeJson.safePut(json, "isAmazon", isAmazon);
            SafeJson.safePut(json, "deviceType", deviceType);
            SafeJson.safePut(json, "deviceId", deviceId);
            SafeJson.safePut(json, "apkVersion", apkVersion);
            SafeJson.safePut(json, "clientType", clientType);
            SafeJson.safePut(json, "buildType", buildType);
            SafeJson.safePut(json, "uuid", uuid);
            SafeJson.safePut(json, "sdkVersion", sdkVersion);
            SafeJson.safePut(json, "networkConnection", networkConnection);
            SafeJson.safePut(json, "rt", rt);
            SafeJson.safePut(json, "t2", t2);
            SafeJson.safePut(json, "t3", t3);
            SafeJson.safePut(json, "cellularType", cellularType);
            SafeJson.safePut(json, "clientId", clientId);
            SafeJson.safePut(json, "initialScreenWidth", orientationScreenWidth);
            SafeJson.safePut(json, "initialScreenHeight", orientationScreenHeight);
            return json;
        }

        /**
         * Returns this so it can be chained straight after the constructor, for example new
         * DeviceInfo(...).clientId(cid).
         */
        public DeviceInfo clientId(String cid) {
            this.clientId = cid;
            return this;
        }
    }

    public interface LocalStorageProvider {
        /**
         * Must return JSON object text; otherwise the request is answered with an empty payload.
         */
        String getLocalStorage();
    }

    public interface BusyListener {
        /**
         * The second flag is false for busy events from the page; other callers may set it
         * differently.
         */
        void onBusy(boolean isBusy, boolean isSpinnerDuplicatedWithoutDim);
    }

    public interface LayoutListener {
        void onForceImmersive(Boolean showClose, Boolean overlayViewport);
    }

    public interface FailoverListener {
        void onFailover(boolean isFailover);
    }
    
    public interface AccountInfoProvider {
        AccountInfo getAccountInfo();
    }
    
    public static class AccountInfo {
        /**
         * info and token hold JSON object text that getAccountInfo parses, while reqPayload is
         * sent as a plain string.
         */
        public String info;
        public String token;
        public String reqPayload;
    }
    
    // endregion
}
