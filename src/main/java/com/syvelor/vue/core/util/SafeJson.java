/*
 * Wraps org.json reads and writes so that missing keys, wrong types and other failures become
 * null, false or a caller-supplied default instead of exceptions. Two string checks treat blank
 * text as empty.
 */
package com.syvelor.vue.core.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class SafeJson {
    public static boolean isNullOrEmpty(String stringWithNull) {
        if(null == stringWithNull || "".equals(stringWithNull.trim())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Also true for the literal text "null" or "unknown" in any case. For example, "NULL" gives
     * true, "  " gives true, and "x" gives false.
     */
    public static boolean isNullOrEmptyOrContentIsNull(String stringWithNull) {
        if (stringWithNull != null) {
            if (stringWithNull.equalsIgnoreCase("null") || stringWithNull.equalsIgnoreCase("unknown")) {
                return true;
            }
        }

        if (null == stringWithNull || "".equals(stringWithNull.trim())) {
            return true;
        }

        return false;
    }

    /**
     * Returns null when the key is missing or the read throws, including when jsonObject itself is
     * null.
     */
    public static String safeGetString(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getString(key);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The boxed result lets callers tell a missing value (null) from a stored 0.
     */
    public static Integer safeGetInteger(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getInt(key);
        } catch (Exception exception) {
            return null;
        }
    }

    public static int safeGetInt(JSONObject jsonObject, String key, int defaultValue) {
        try {
            return jsonObject.getInt(key);
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * Reads the value as a string and then parses it, so non-numeric text gives null.
     */
    public static Float safeGetFloat(JSONObject jsonObject, String key) {
        try {
            return Float.parseFloat(jsonObject.getString(key));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Only JSONException is caught here, so a null jsonObject still throws, unlike the other
     * getters.
     */
    public static Object safeGet(JSONObject jsonObject, String key) {
        try {
            return jsonObject.get(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject safeGetJson(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONObject(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If put fails, the object is left unchanged and the caller is not told.
     */
    public static void safePut(JSONObject obj, String key, Object val) {
        try {
            obj.put(key, val);
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * A missing or unreadable key gives false, the same as a stored false.
     */
    public static boolean safeGetBoolean(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getBoolean(key);
        } catch (Exception exception) {
            return false;
        }
    }
}
