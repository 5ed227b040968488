/*
 * Holds one font scale value and serializes it as a JSON object with a single fontScale key, so a
 * scale of 1.5 yields an object whose fontScale is 1.5.
 */
package com.syvelor.vue.webview.model;

import com.syvelor.vue.core.util.SafeJson;

import org.json.JSONObject;

public class FontScaleInfo {
    private float fontScale;

    public FontScaleInfo(float fontScale) {
        this.fontScale = fontScale;
    }

    public JSONObject toJson(){
        JSONObject accessibilityInfo = new JSONObject();
        SafeJson.safePut(accessibilityInfo, "fontScale", fontScale);
        return accessibilityInfo;
    }
}
