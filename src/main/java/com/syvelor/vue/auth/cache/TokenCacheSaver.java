/*
 * Turns a token response JSON into cache entries. Each token present becomes an ExpiringValue
 * whose time is the current clock plus its lifetime in seconds, stored under "at" or "rt". As a
 * ThenCallback it returns itself rather than a result value.
 */
package com.syvelor.vue.auth.cache;

import android.util.Log;

import com.syvelor.vue.cache.ExpiringValue;
import com.syvelor.vue.promise.ThenCallback;

import org.json.JSONObject;

public class TokenCacheSaver implements ThenCallback<JSONObject, Void> {

    private TokenCache cache;

    public TokenCacheSaver(final TokenCache cache) {
        this.cache = cache;
    }

    @Override
    public TokenCacheSaver execute(JSONObject in) {
        Log.i("CacheAdapter.Save", "execute");

        // A single timestamp serves both tokens, so their expirations share one base.
        final long now = System.currentTimeMillis();

        try {
            if (in.has("access_token")) {
                // Converts seconds to milliseconds. For example, expires_in 3600 with now at 1,000
                // gives 3,600,000 and an expiration of 3,601,000.
                long accessExpires =
                        (int) in.get("expires_in") * 1000L;
                long accessExpirationTimeMillis = now + accessExpires;

                ExpiringValue<String> access = new ExpiringValue<>(
                        in.getString("access_token"),
                        accessExpirationTimeMillis
                );
                cache.put("at", access);
            }

            if (in.has("refresh_token")) {
                long refreshExpires =
                        (int) in.get("refresh_token_expires_in") * 1000L;
                long refreshExpirationTimeMillis = now + refreshExpires;

                ExpiringValue<String> refresh = new ExpiringValue<>(
                        in.getString("refresh_token"),
                        refreshExpirationTimeMillis
                );
                cache.put("rt", refresh);
            }

        } catch (Exception e) {
            // Any failure, such as a missing or non-integer lifetime field, is only printed.
            // Entries not yet written are skipped, and execute still returns normally.
            e.printStackTrace();
        }

        return this;
    }

}
