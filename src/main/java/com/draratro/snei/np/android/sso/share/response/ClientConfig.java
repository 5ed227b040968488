package com.draratro.snei.np.android.sso.share.response;

import android.net.Uri;
import android.text.TextUtils;

/**
 * アプリケーションのclient情報.
 * @hide
 */
public class ClientConfig {
    /**
     * All fields start as null, so a config from the default constructor fails isValidForAuthorize
     * until the setters are called.
     */
    private String clientId = null;
    private String clientSecret = null;
    private String redirectUri = null;
    private String scope = null;

    /**
     * {@link ClientConfig}クラスのデフォルトコンストラクタ.
     */
    public ClientConfig() { }

    /**
     * {@link ClientConfig}クラスのコンストラクタ.
     *
     * @param clientId {@code clientId}
     * @param clientSecret {@code clientSecret}
     * @param redirectUri {@code redirectUri}
     * @param scope スコープ
     */
    public ClientConfig(final String clientId, final String clientSecret, final String redirectUri, final String scope) {
        setAll(clientId, clientSecret, redirectUri, scope);
    }

    /**
     * client情報を設定する.
     *
     * @param clientId {@code clientId}
     * @param clientSecret {@code clientSecret}
     * @param redirectUri {@code redirectUri}
     * @param scope フォーマット済みのスコープ
     */
    public void setAll(final String clientId, final String clientSecret, final String redirectUri, final String scope) {
        setClientId(clientId);
        setClientSecret(clientSecret);
        setRedirectUri(redirectUri);
        setScope(scope);
    }

    /**
     * {@code clientId}情報を返す.
     * @return {@code clientId}文字列.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * {@code clientId}を設定する.
     * @param clientId {@code clientId}文字列
     */
    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    /**
     * {@code clientSecret}情報を設定する.
     * @param clientSecret {@code clientSecret}文字列
     */
    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * {@code redirectUri}情報を返す.
     * @return {@code redirectUri}文字列
     */
    public String getRedirectUriString() {
        return redirectUri;
    }

    /**
     * {@code redirectUri}を設定する.
     * @param redirectUri {@code redirectUri}文字列
     */
    public void setRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /**
     * {@code redirectUri}情報をパースし返す.
     * @return {@code Uri}オブジェクト
     */
    public Uri getRedirectUri() {
        // The stored string is parsed on every call, so the result always follows the latest
        // setRedirectUri value.
        return Uri.parse(getRedirectUriString());
    }

    /**
     * {@code scope}情報を返す.
     * @return スコープ
     */
    public String getScope() {
        return scope;
    }

    /**
     * スコープを設定する.
     * @param scope スコープ
     */
    public void setScope(final String scope) {
        this.scope = scope;
    }

    /**
     * 認証URLを生成するために必要なデータを持っているかチェック.<br>
     * @return {@code true}: 持っている、{@code false}: 持っていない
     */
    public boolean isValidForAuthorize() {
        // TextUtils.isEmpty treats null and "" alike, so clientId, scope and redirectUri must each
        // be non-empty. clientSecret is not part of this check.
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(scope) && !TextUtils.isEmpty(redirectUri);
    }
}
