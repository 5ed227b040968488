/*
 * Checked exception for authentication failures that holds an integer code, an optional network
 * status code and an isNp flag. The code comes from ErrorCode's fixed values or from a server
 * reply.
 */
package com.syvelor.vue.error;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthException extends Exception {

    private int mCode;
    private int mNetworkStatusCode;
    public boolean isNp;

    /**
     * Local failure codes run from -1337 down to -1344; SUCCESS is 0.
     */
    public enum ErrorCode {
        SUCCESS("", 0),
        TIMEOUT("timeout", -1337),
        OPERATION_CANCELLED("operation cancelled", -1338),
        UNEXPECTED_RESPONSE("unexpected response", -1339),
        UNHANDLED_ERROR("unhandled error", -1340),
        MISSING_GRANT_CODE("missing grant code", -1341),
        MISSING_ACCESS_TOKEN("missing token", -1342),
        EMPTY_RESPONSE("empty response", -1343),
        /**
         * Shares its message with MISSING_ACCESS_TOKEN, so only the code tells the two apart.
         */
        MISSING_REFRESH_TOKEN("missing token", -1344)
        ;

        String message;
        public int code;

        ErrorCode(String message, int code) {
            this.message = message;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    public AuthException(ErrorCode code) {
        this(code.toString(), code.getCode());
    }

    public AuthException(String message, int code) {
        super(message);
        mCode = code;
    }

    public AuthException(String message, int code, boolean isNp) {
        this(message, code);
        this.isNp = isNp;
    }

    public AuthException(Exception exception) {
        // Stores the code of UNHANDLED_ERROR, which is -1340.
        this(exception.getMessage(), ErrorCode.UNHANDLED_ERROR.getCode());
    }

    public int getCode() {
        return mCode;
    }

    public int getNetworkStatusCode() {
        return mNetworkStatusCode;
    }

    /**
     * Returns this so it can follow a constructor in one throw expression; if never called, the
     * status stays 0.
     */
    public AuthException networkStatusCode(int networkStatusCode) {
        this.mNetworkStatusCode = networkStatusCode;
        return this;
    }

    /**
     * Matches the message ignoring case, so "INVALID_GRANT" also counts; a null message gives
     * false.
     */
    public boolean isInvalidGrant() {
        return getMessage() != null && getMessage().equalsIgnoreCase("invalid_grant");
    }

    /**
     * org.json drops a key whose put value is null, so a null message leaves "message" out. A
     * JSONException is swallowed and the partly filled object is returned.
     */
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        try {
            json.put("message", getMessage());
            json.put("code", getCode());
            json.put("np", isNp);
            json.put("networkStatusCode", mNetworkStatusCode);
        } catch (JSONException e) {
            // ignore;
        }

        return json;
    }
}
