/*
 * Receives caption settings from the web page and passes them to registered CaptionListeners, and
 * tells the page when captions are switched on or off. A "captionInfo" message is read field by
 * field. Each string becomes an enum through a case-insensitive lookup that falls back to a
 * default, so missing or unknown fields never stop the update. Listeners are notified from a
 * snapshot of the listener set. Incoming requests are not handled; only messages are.
 */
package com.syvelor.vue.webview.bridge;

import android.graphics.Color;

import com.syvelor.vue.core.util.SafeJson;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptionBridge extends BaseBridge<CaptionBridge.CaptionListener> implements MessageHandler {

    @Override
    public JSONObject _onReceiveRequest(JSONObject jobj) {
        return null;
    }

    /**
     * Sends a one-way message, not a reply, on path "CAPTION" with ccState set to on. After
     * destroy, the message is only logged and dropped.
     */
    public void onCaptionUpdated(boolean on) {

        JSONObject msg = new MessageBuilder().setPath(CaptionPath).setMessage("onCaptionUpdated").addPayload("ccState", on).build();
        sendMessage(msg);
    }

    public enum CaptionSource {

        CC1("CC1"),
        CC2("CC2"),
        CC3("CC3"),
        CC4("CC4"),
        CS1("CS1"),
        CS2("CS2"),
        CS3("CS3"),
        CS4("CS4"),
        CS5("CS5"),
        CS6("CS6"),
        UNKNOWN("UNKNOWN");

        private final String apiValue;

        CaptionSource(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Falls back to UNKNOWN, since this enum has no DEFAULT; a null or unmatched source yields
         * UNKNOWN.
         */
        public static CaptionSource fromApiValue(String apiValue) {
            for (CaptionSource ps : values()) {
                if (ps.apiValue.equalsIgnoreCase(apiValue)) {
                    return ps;
                }
            }
            return UNKNOWN;
        }

    }

    /**
     * Only DEFAULT and Custom are known; any other display value, in any case, resolves to
     * DEFAULT.
     */
    public enum CaptionDisplay {
        DEFAULT("DEFAULT"),
        Custom("Custom");

        private final String apiValue;

        CaptionDisplay(String apiValue) {
            this.apiValue = apiValue;
        }

        public static CaptionDisplay fromApiValue(String apiValue) {
            for (CaptionDisplay ps : values()) {
                if (ps.apiValue.equalsIgnoreCase(apiValue)) {
                    return ps;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * apiValue holds the spaced names the page sends. For example, "monospace serif" matches
     * MonospaceSerif through equalsIgnoreCase, while "MonospaceSerif" without the space matches
     * nothing and falls back to DEFAULT.
     */
    public enum FontFamily {
        DEFAULT("DEFAULT"),
        Casual("Casual"),
        Cursive("Cursive"),
        MonospaceSerif("Monospace Serif"),
        MonospaceSansSerif("Monospace Sans Serif"),
        ProportionalSerif("Proportional Serif"),
        ProportionalSansSerif("Proportional Sans Serif"),
        SmallCapitals("Small Capitals");

        private final String apiValue;

        FontFamily(String apiValue) {
            this.apiValue = apiValue;
        }

        public static FontFamily fromApiValue(String apiValue) {
            for (FontFamily ps : values()) {
                if (ps.apiValue.equalsIgnoreCase(apiValue)) {
                    return ps;
                }
            }
            return DEFAULT;
        }

    }

    public enum FontSize {
        DEFAULT("DEFAULT"),
        Small("Small"),
        Standard("Standard"),
        Large("Large");

        private final String apiValue;

        FontSize(String apiValue) {
            this.apiValue = apiValue;
        }

        public static FontSize fromApiValue(String apiValue) {
            for (FontSize ps : values()) {
                if (ps.apiValue.equalsIgnoreCase(apiValue)) {
                    return ps;
                }
            }
            return DEFAULT;
        }

    }

    /**
     * Shadow Left and Shadow Right are matched with their space, as in FontFamily.
     */
    public enum FontEdge {
        DEFAULT("DEFAULT"),
        None("None"),
        Depressed("Depressed"),
        ShadowLeft("Shadow Left"),
        ShadowRight("Shadow Right"),
        Raised("Raised"),
        Uniform("Uniform");

        private final String apiValue;

        FontEdge(String apiValue) {
            this.apiValue = apiValue;
        }

        public static FontEdge fromApiValue(String apiValue) {
            for (FontEdge ps : values()) {
                if (ps.apiValue.equalsIgnoreCase(apiValue)) {
                    return ps;
                }
            }
            return DEFAULT;
        }

    }

    /**
     * color is an ARGB int from android.graphics.Color. DEFAULT and Black both map to Color.BLACK,
     * so a missing color comes out black.
     */
    public enum CaptionColor {
        DEFAULT("DEFAULT", Color.BLACK),
        Black("Black", Color.BLACK),
        Blue("Blue", Color.BLUE),
        Cyan("Cyan", Color.CYAN),
        Gray("Gray", Color.GRAY),
        Green("Green", Color.GREEN),
        Magenta("Magenta", Color.MAGENTA),
        Red("Red", Color.RED),
        White("White", Color.WHITE),
        Yellow("Yellow", Color.YELLOW);

        private final String apiValue;
        public final int color;

        CaptionColor(String apiValue, int color) {
            this.apiValue = apiValue;
            this.color = color;
        }


        public static CaptionColor fromApiValue(String apiValue) {
            for (CaptionColor ps : values()) {
                if (ps.apiValue.equalsIgnoreCase(apiValue)) {
                    return ps;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * alpha is on the 0 to 255 scale: Solid and DEFAULT are fully opaque, Transparent is 0, and
     * Translucent is 0x77, that is 119. DEFAULT's apiValue is "DEFAULT_OPACITY", so the string
     * "DEFAULT" matches no constant, though it still ends at DEFAULT through the fallback.
     */
    public enum Opacity {
        DEFAULT("DEFAULT_OPACITY", 255),
        Solid("Solid", 255),
        Translucent("Translucent", 0x77),
        Transparent("Transparent", 0);

        private final String apiValue;
        public final int alpha;

        Opacity(String apiValue, int alpha) {
            this.apiValue = apiValue;
            this.alpha = alpha;
        }

        public static Opacity fromApiValue(String apiValue) {
            for (Opacity ps : values()) {
                if (ps.apiValue.equalsIgnoreCase(apiValue)) {
                    return ps;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Receives the whole caption state in one call. Each enum argument comes from a lookup with a
     * fallback and the Boolean defaults to false, so no argument sent by this bridge is null.
     */
    public interface CaptionListener {

        public void captionSetting(Boolean showCaptionOnPlayer,
                                   CaptionSource captionSource,
                                   CaptionDisplay captionDisplay,
                                   FontFamily fontFamily,
                                   FontSize fontSize,
                                   FontEdge fonttexture,
                                   CaptionColor fontColor,
                                   CaptionColor backgroundColor,
                                   CaptionColor fontTextureColor,
                                   CaptionColor windowColor,
                                   Opacity fontOpacity,
                                   Opacity backgroundOpacity,
                                   Opacity fontTextureOpacity);
    }

    /**
     * Unlike the setting enums, this lookup is case-sensitive and returns null when nothing
     * matches, which makes onReceiveMessage log and drop the message.
     */
    private enum CaptionMessageType {

        CaptionInfo("captionInfo");

        private final String apiValue;

        CaptionMessageType(String apiValue) {
            this.apiValue = apiValue;
        }

        static CaptionMessageType fromApiValue(String apiValue) {
            for (CaptionMessageType ps : values()) {
                if (ps.apiValue.equals(apiValue)) {
                    return ps;
                }
            }
            return null;
        }
    }


    private final String CaptionPath = "CAPTION";

    CaptionBridge(JsBridge jsBridge) {
        super(jsBridge);

    }

    @Override
    public void onReceiveMessage(JSONObject jobj) {
        // payload is the nested object under "payload"; its "message" string selects the handling.
        JSONObject payload = SafeJson.safeGetJson(jobj, "payload");
        CaptionBridge.CaptionMessageType messageType = CaptionBridge.CaptionMessageType.fromApiValue(SafeJson.safeGetString(payload, "message"));

        if (messageType == null) {
            log("handleMessage :: no detected message for json %s", jobj.toString());
            return;
        }
        switch (messageType) {
            case CaptionInfo:
                // cc stays false when the key is missing or not a boolean, since getBoolean then
                // throws and the exception is only printed. org.json also accepts the strings
                // "true" and "false" here.
                Boolean cc = false;
                try {
                    cc = payload.getBoolean("cc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }



                // Each lookup below falls back to its default when the key is absent, so a partial
                // payload still produces a full settings call.
                CaptionSource captionSource = CaptionSource.fromApiValue(SafeJson.safeGetString(payload, "source"));
                CaptionDisplay captionDisplay = CaptionDisplay.fromApiValue(SafeJson.safeGetString(payload, "display"));

                FontFamily fontFamily = FontFamily.fromApiValue(SafeJson.safeGetString(payload, "font"));
                FontSize fontSize = FontSize.fromApiValue(SafeJson.safeGetString(payload, "size"));
                FontEdge fontEdge = FontEdge.fromApiValue(SafeJson.safeGetString(payload, "fontEdge"));

                CaptionColor fontColor = CaptionColor.fromApiValue(SafeJson.safeGetString(payload, "fontColor"));
                CaptionColor backgroundColor = CaptionColor.fromApiValue(SafeJson.safeGetString(payload, "backgroundColor"));
                // The page's fillColor, edgeColor and fillOpacity keys feed the fontTextureColor,
                // windowColor and fontTextureOpacity arguments, in that pairing; the argument
                // order of captionSetting must stay in step with this.
                CaptionColor fontTextureColor = CaptionColor.fromApiValue(SafeJson.safeGetString(payload, "fillColor"));
                CaptionColor windowColor = CaptionColor.fromApiValue(SafeJson.safeGetString(payload, "edgeColor"));

                Opacity fontOpacity = Opacity.fromApiValue(SafeJson.safeGetString(payload, "fontOpacity"));
                Opacity backgroundOpacity = Opacity.fromApiValue(SafeJson.safeGetString(payload, "backgroundOpacity"));
                Opacity fontTextureOpacity = Opacity.fromApiValue(SafeJson.safeGetString(payload, "fillOpacity"));

                log("receiveMessage :: captioninfo payload of json %s", jobj.toString());

                notifyCaptionSettings(
                        cc,
                        captionSource,
                        captionDisplay,
                        fontFamily,
                        fontSize,
                        fontEdge,
                        fontColor,
                        backgroundColor,
                        fontTextureColor,
                        windowColor,
                        fontOpacity,
                        backgroundOpacity,
                        fontTextureOpacity);
                break;

        }
    }

    /**
     * Passes the values unchanged to each listener in turn. A listener that throws stops the rest
     * from being notified.
     */
    private void notifyCaptionSettings(Boolean showCaptionOnPlayer,
                                      CaptionSource captionSource,
                                      CaptionDisplay captionDisplay,
                                      FontFamily fontFamily,
                                      FontSize fontSize,
                                      FontEdge fonttexture,
                                      CaptionColor fontColor,
                                      CaptionColor backgroundColor,
                                      CaptionColor fontTextureColor,
                                      CaptionColor windowColor,
                                      Opacity fontOpacity,
                                      Opacity backgroundOpacity,
                                      Opacity fontTextureOpacity) {
        for (CaptionListener listener : listenersCopy()) {
            listener.captionSetting(showCaptionOnPlayer, captionSource, captionDisplay, fontFamily,
                    fontSize, fonttexture, fontColor, backgroundColor, fontTextureColor, windowColor,
                    fontOpacity, backgroundOpacity, fontTextureOpacity);
        }
    }
}
