/*
 * Reads response values from the query string of the URI kept at construction, looking each key up
 * afresh on every call. Unlike the fragment parser, a key with an empty value counts as present
 * for has but is treated as missing by get and opt.
 */
package com.draratro.snei.np.android.sso.share.response;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.oauth.exception.ResponseParseException;

/**
 * Responseをラップするクラス.
 * @hide
 */
public class QueryResponse implements ResponseParser {
    private final Uri uri;

    /**
     * {@link QueryResponse}クラスのコンストラクタ.
     *
     * @param uri {@link Uri}オブジェクト
     */
    public QueryResponse(final Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean hasErrorCode() {
        return this.has("error_code");
    }

    @Override
    public boolean isError() {
        // A pdr_error_code parameter alone is enough to mark the response as an error.
        return this.has("error") || this.hasPdrErrorCode();
    }

    @Override
    public int getErrorCode() throws ResponseParseException {
        try {
            // "?error=x&error_code=" makes hasErrorCode true but fails here, because get rejects
            // the empty value; a non-numeric value fails in parseInt and is reported the same way.
            return Integer.parseInt(this.get("error_code"));
        } catch (NumberFormatException e) {
            throw new ResponseParseException();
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
        } catch (NumberFormatException e) {
            throw new ResponseParseException();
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

    /**
     * 与えられたキーに対応する項目がレスポンスボディ内にあるかをチェックする.
     *
     * @param key キー
     * @return {@code true}:指定されたキーがある、{@code false}: ない
     */
    public boolean has(final String key) {
        // Uri.getQueryParameterNames works only on hierarchical URIs and throws
        // UnsupportedOperationException for opaque ones.
        return this.uri.getQueryParameterNames().contains(key);
    }

    /**
     * 指定のキーに対応する文字列を取得する. <br>
     * キーが無いか、文字列が空の場合は例外がスローされる.
     *
     * @param key キー
     * @return キーに対応する文字列
     * @throws ResponseParseException パースエラー
     */
    public String get(final String key) throws ResponseParseException {
        if (this.has(key)) {
            // getQueryParameter returns the first decoded value, so for "?code=a&code=b" the
            // result is "a".
            String value = this.uri.getQueryParameter(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        throw new ResponseParseException();
    }

    /**
     * 指定のキーに対応する文字列を取得する. <br>
     * キーが無いか、文字列が空の場合は、デフォルト値が返される.
     *
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対応する文字列、またはデフォルト値
     */
    public String opt(final String key, final String defaultValue) {
        if (this.has(key)) {
            String value = this.uri.getQueryParameter(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return defaultValue;
    }
}
