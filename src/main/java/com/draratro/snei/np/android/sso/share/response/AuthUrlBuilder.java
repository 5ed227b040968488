package com.draratro.snei.np.android.sso.share.response;

import android.net.Uri;

import java.util.Map;

/**
 * 認証URL生成クラス.<br>
 * AndroidのFluent Interfaceの為のUriBuilderを前提とする <br>
 *
 * @hide
 */
public class AuthUrlBuilder {
    private final Uri.Builder builder;

    /**
     * 認証URLビルダー.
     *
     * @param url build前のベースとなるURL
     */
    public AuthUrlBuilder(final Uri url) {
        // Starts from url's builder, so the existing query is kept and new parameters are appended
        // after it. url itself is not changed.
        this.builder = url.buildUpon();
    }

    /**
     * 与えられたすべての情報をクエリーパラメータとして追加する.
     *
     * @param params {@link Uri.Builder#appendQueryParameter(String, String)}に渡すパラメータの集合
     * @return builderオブジェクトそのもの.
     */
    public AuthUrlBuilder appendQueryParameters(final Map<String, String> params) {
        // A null map adds nothing. Entries are added in the map's iteration order.
        if (params != null) {
            for (final Map.Entry<String, String> param : params.entrySet()) {
                this.builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }

        return this;
    }

    /**
     * クエリーパラメータを追加する.
     *
     * @param key {@link Uri.Builder#appendQueryParameter(String, String)}に渡すキー
     * @param value {@link Uri.Builder#appendQueryParameter(String, String)}に渡す値
     * @return builderオブジェクトそのもの.
     */
    public AuthUrlBuilder appendQueryParameter(final String key, final String value) {
        // Uri.Builder encodes the key and value and appends them. Calling twice with the same key
        // adds the parameter twice rather than replacing it.
        this.builder.appendQueryParameter(key, value);
        return this;
    }

    /**
     * redirect_uriを追加する.
     *
     * @param uri redirect_uri
     * @return builderオブジェクトそのもの.
     */
    public AuthUrlBuilder appendRedirectUri(final String uri) {
        return appendQueryParameter("redirect_uri", uri);
    }

    /**
     * client_idを追加する.
     *
     * @param id client_id
     * @return builderオブジェクトそのもの.
     */
    public AuthUrlBuilder appendClientId(final String id) {
        return appendQueryParameter("client_id", id);
    }

    /**
     * scopeを追加する.
     *
     * @param scope scope
     * @return builderオブジェクトそのもの.
     */
    public AuthUrlBuilder appendScope(final String scope) {
        return appendQueryParameter("scope", scope);
    }

    /**
     * response_typeをクエリーに追加する.
     *
     * @param responseType response_type
     * @return builderオブジェクトそのもの.
     */
    public AuthUrlBuilder appendResponseType(final String responseType) {
        return appendQueryParameter("response_type", responseType);
    }

    /**
     * リクエストの状態を表す文字列を追加する.
     * @param state リクエスト状態
     * @return builderオブジェクトそのもの.
     */
    public AuthUrlBuilder appendState(final String state) {
        return appendQueryParameter("state", state);
    }

    /**
     * Uriオブジェクトをビルドする.
     *
     * @return ビルドされた{@link Uri}オブジェクト
     */
    public Uri build() {
        return builder.build();
    }
}
