/*
 * Parses the URI fragment once, at construction, into a Bundle of decoded string values, and
 * answers every ResponseParser query from that Bundle alone. Presence checks ignore the value, so
 * an entry such as "error=" still counts and get returns an empty string for it. Numeric codes are
 * parsed again on each call.
 */
package com.draratro.snei.np.android.sso.share.response;

import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.ResponseParseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentResponse implements ResponseParser {
    private final Bundle params = new Bundle();

    /**
     * Expects an encoded fragment to be present; ResponseParsers.newParser builds this class only
     * when the fragment is non-empty.
     */
    public FragmentResponse(final Uri uri) {
        this.params.putAll(parseFragment(uri.getEncodedFragment()));
    }

    /**
     * フラグメント内に指定の文字列があるかどうかを取得する.
     *
     * @param name フラグメント内文字列
     * @return 結果 {@code true}: ある、{@code false}: ない
     */
    public boolean has(final String name) {
        return this.params.containsKey(name);
    }

    /**
     * 指定の文字列名に対応する文字列を取得する.
     * @param name フラグメント内文字列
     * @return 結果
     * @throws ResponseParseException パースエラー
     */
    public String get(final String name) throws ResponseParseException {
        if (!this.params.containsKey(name)) {
            throw new ResponseParseException(name);
        }
        return this.params.getString(name);
    }

    /**
     * 指定の文字列名に対応する文字列を取得し、無ければデフォルト文字列を返す.
     *
     * @param name フラグメント内文字列
     * @param defaultValue デフォルト文字列
     * @return 結果
     */
    public String opt(final String name, final String defaultValue) {
        return this.params.getString(name, defaultValue);
    }

    @Override
    public boolean isError() {
        // A pdr_error_code entry alone also marks the response as an error, even when no error
        // entry exists.
        return this.has("error") || this.hasPdrErrorCode();
    }

    @Override
    public boolean hasErrorCode() {
        return this.has("error_code");
    }

    @Override
    public int getErrorCode() throws ResponseParseException {
        try {
            // A missing key fails in get, and an empty or non-numeric value such as "error_code="
            // fails in parseInt; both surface as ResponseParseException.
            return Integer.parseInt(this.get("error_code"));
        } catch (final NumberFormatException e) {
            throw new ResponseParseException(e);
        }
    }

    @Override
    public boolean hasPdrErrorCode() {
        return this.has("pdr_error_code");
    }

    @Override
    public int getPdrErrorCode() throws ResponseParseException {
        try {
            return Integer.parseInt(this.get("pdr_error_code"));
        } catch (final NumberFormatException e) {
            throw new ResponseParseException(e);
        }
    }

    @Override
    public String getError() throws ResponseParseException {
        return this.get("error");
    }

    @Override
    public String optErrorDescription(String defaultValue) {
        return this.opt("error_description", defaultValue);
    }

    @Override
    public String getCode() throws ResponseParseException {
        return this.get("code");
    }

    private static Bundle parseFragment(final String fragment) {
        final Bundle result = new Bundle();

        final String[] pairs = fragment.split("&");
        // Each &-separated pair needs a key of word characters, an equals sign, then any value, so
        // pairs like "flag" or "a-b=1" are skipped. The value is percent-decoded, so
        // "code=ab%20c&state=x" yields code "ab c" and state "x", and a repeated key keeps its
        // last value.
        final Pattern keyValuePattern = Pattern.compile("^(\\w+)=(.*)$");
        Matcher matcher = null;
        for (final String pair : pairs) {
            matcher = keyValuePattern.matcher(pair);
            if (matcher.find()) {
                result.putString(matcher.group(1), Uri.decode(matcher.group(2)));
            }
        }
        return result;
    }
}
