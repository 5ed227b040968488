/*
 * Keeps token strings and their expiration times in the private "auth" shared preferences. Each
 * string is encrypted with KeyStoreCipher on write and decrypted on read, while the times are
 * stored as plain longs. put and get pair a value under its key with a second entry named key plus
 * "_expiration_time", so a token and its time are written and read together. clear and clearTokens
 * each remove the same four entries for "at" and "rt".
 */
package com.syvelor.vue.auth.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvelor.vue.cache.ExpiringValue;
import com.syvelor.vue.crypto.KeyStoreCipher;

public class TokenCache {

    // Expiration time returned when none is stored
    private static final Long DEFAULT_TIME_VALUE = 941328000154L;

    private Context mContext;

    public TokenCache(Context context) {
        mContext = context;
    }

    public void clear() {
        removeSharedPreferencesValue("at");
        removeSharedPreferencesValue("rt");
        removeSharedPreferencesValue("at_expiration_time");
        removeSharedPreferencesValue("rt_expiration_time");
    }

    /**
     * Both writes go through apply, which queues them. For example, put("at", v) writes "at" and
     * "at_expiration_time".
     */
    public void put(final String key, ExpiringValue<String> val) {
        saveSharedPreferencesString(key, val.value());
        saveSharedPreferencesLong(key + "_expiration_time",
                val.expirationTimeMillis());
    }

    /**
     * A key that was never stored still yields an ExpiringValue, with its time taken from
     * DEFAULT_TIME_VALUE.
     */
    public ExpiringValue<String> get(final String key) {
        String val = getSharedPreferencesString(key);
        long expirationTime = getSharedPreferencesLong(key + "_expiration_time");
        return new ExpiringValue<>(val, expirationTime);
    }

    public void clearTokens() {
        removeSharedPreferencesValue("at");
        removeSharedPreferencesValue("rt");
        removeSharedPreferencesValue("at_expiration_time");
        removeSharedPreferencesValue("rt_expiration_time");
    }

    public String getSharedPreferencesString(String key) {
        String value = getAuthSharedPreferences().getString(key, null);
        return KeyStoreCipher.aksDecrypt(value);
    }

    public void saveSharedPreferencesString(String key, String value) {
        String encrypted = KeyStoreCipher.aksEncrypt(value);
        getAuthSharedPreferences().edit().putString(key, encrypted).apply();
    }

    public long getSharedPreferencesLong(String key) {
        return getAuthSharedPreferences().getLong(key,
                (long) DEFAULT_TIME_VALUE);
    }

    private void saveSharedPreferencesLong(String key, Long value) {
        getAuthSharedPreferences().edit().putLong(key, value).apply();
    }

    public void removeSharedPreferencesValue(String key) {
        getAuthSharedPreferences().edit().remove(key).apply();
    }

    /**
     * Looked up on every call through mContext rather than kept in a field, so every helper reads
     * and writes the same "auth" file.
     */
    private SharedPreferences getAuthSharedPreferences() {
        return mContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

}
