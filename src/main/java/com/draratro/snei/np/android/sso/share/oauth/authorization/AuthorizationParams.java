/*
 * Collects the extra query parameters of an authorization request: service_entity, duid, and the
 * string extras taken from a nested Bundle. It flattens them into an ordered map for
 * AuthorizationApi's URL builder, dropping null values. Entries go into a LinkedHashMap, so an
 * extra whose key is service_entity or duid replaces that value but keeps its first position.
 */
package com.draratro.snei.np.android.sso.share.oauth.authorization;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters of an authorization request beyond the OAuth ones.
 */
public class AuthorizationParams {

    private String serviceEntity;
    private String duid;
    private Bundle queryExtras;

    public void setServiceEntity(String serviceEntity) {
        this.serviceEntity = serviceEntity;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    /** The string entries of the "3OC" bundle in options become query parameters. */
    public void setQueryExtras(Bundle options) {
        // A null options Bundle, or one with no "3OC" entry, leaves no extras.
        this.queryExtras = options != null ? options.getBundle("3OC") : null;
    }

    Map<String, String> toQuery() {
        Map<String, String> query = new LinkedHashMap<>();
        put(query, "service_entity", serviceEntity);
        put(query, "duid", duid);
        if (queryExtras != null) {
            for (String key : queryExtras.keySet()) {
                // Non-string values such as ints or nested bundles are skipped, not converted.
                Object value = queryExtras.get(key);
                if (value instanceof String) {
                    put(query, key, (String) value);
                }
            }
        }
        return query;
    }

    private static void put(Map<String, String> query, String key, String value) {
        if (value != null) {
            query.put(key, value);
        }
    }
}
