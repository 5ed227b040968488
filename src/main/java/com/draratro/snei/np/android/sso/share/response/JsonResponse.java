/*
 * Wraps a JSON object parsed once in the constructor and answers ResponseParser queries by reading
 * its members, returning them with the types org.json stored rather than converting text. A
 * malformed document fails at construction as ResponseParseException.
 */
package com.draratro.snei.np.android.sso.share.response;

import com.draratro.snei.np.android.sso.share.oauth.exception.ResponseParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONレスポンスをラップしたクラス.
 * @hide
 */
public class JsonResponse implements ResponseParser {
    private final JSONObject json;

    public JsonResponse(final String json) throws ResponseParseException {
        try {
            this.json = new JSONObject(json);
        } catch (final JSONException e) {
            throw new ResponseParseException(e);
        }
    }

    public boolean has(final String name) {
        return this.json.has(name);
    }

    @SuppressWarnings("unchecked")
    public <V> V get(final String name) throws ResponseParseException {
        try {
            return (V) this.json.get(name);
        } catch (final ClassCastException e) {
            throw new ResponseParseException(e);
        } catch (final JSONException e) {
            throw new ResponseParseException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <V> V opt(final String name, final V defaultValue) {
        try {
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // yields defaultValue.
            if (!this.json.isNull(name)) {
                return (V) this.json.opt(name);
            }
        } catch (final ClassCastException e) {
            // fall through
        }

        return defaultValue;
    }

    @Override
    public boolean isError() {
        return has("error") || this.hasPdrErrorCode();
    }

    @Override
    public boolean hasErrorCode() {
        if (this.has("error_code")) {
            try {
                // Only a value stored as Integer counts, so {"error_code": 5} gives true while
                // {"error_code": "5"} gives false.
                return this.get("error_code") instanceof Integer;
            } catch (final ResponseParseException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public int getErrorCode() throws ResponseParseException {
        // The value is unboxed to int, which relies on it being an Integer as hasErrorCode checks.
        return get("error_code");
    }

    @Override
    public boolean hasPdrErrorCode() {
        if (this.has("pdr_error_code")) {
            try {
                return this.get("pdr_error_code") instanceof Integer;
            } catch (final ResponseParseException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public int getPdrErrorCode() throws ResponseParseException {
        return get("pdr_error_code");
    }

    @Override
    public String getError() throws ResponseParseException {
        return get("error");
    }

    @Override
    public String optErrorDescription(String defaultValue) {
        final Object value = this.<Object>opt("error_description", defaultValue);
        // A description that is present but not a string, such as a number, is replaced by
        // defaultValue.
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override
    public String getCode() throws ResponseParseException {
        return get("code");
    }
}
