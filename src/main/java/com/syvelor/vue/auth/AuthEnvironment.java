/*
 * Holds the settings of one sign-in environment and turns them into the values a sign-in flow
 * sends. Fluent setters fill it in and return the same object so calls can be chained. The setters
 * for baseUri, redirectUri, commerceUri and credentials first pass their argument through
 * AesDecryptor.decrypt. getClientId lazily splits the decoded credentials into a client id and
 * secret, getCreateAccountUrl builds an account-creation link from commerceUri plus query
 * parameters, and extras packs display settings into a Bundle.
 */
package com.syvelor.vue.auth;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.crypto.AesDecryptor;

import java.net.URI;
import java.net.URISyntaxException;

public class AuthEnvironment {

    /**
     * Filled together with clientSecret on the first getClientId call and reused after that; null
     * until then.
     */
    private String clientId;
    private String clientSecret;

    public String baseUri;
    public String redirectUri;
    public String npEnvironment;
    public String credentials;
    public String legacyClientId;
    public String deviceProfile;

    public String scope;
    public String scopeUpgrade;

    public String legacyScope = "psn:s2s";

    public AuthManager.Stage ui;
    public String supportSchema;
    public AuthManager.Platform smcid;

    public String commerceUri;
    public String castCredentials = "t3";

    public String hidePageElements = "noAccountSection,troubleSigningInLink";
    public String serviceEntity = "urn:service-entity:np";
    public String serviceLogo = "ps";
    public String deviceBaseFontSize;
    public String animation;

    /**
     * If decrypt throws, the exception is swallowed and the field keeps its previous value, which
     * is null on a fresh object; redirectUri, commerceUri and credentials behave the same way.
     */
    public AuthEnvironment baseUri(String baseUri) {
        try {
            this.baseUri = AesDecryptor.decrypt(baseUri);
            Log.i("auth", "baseUri: " + this.baseUri + ", " + baseUri);
        } catch (Exception ex) { /*ignore*/ }
        return this;
    }
    public AuthEnvironment redirectUri(String redirectUri) {
        try {
            this.redirectUri = AesDecryptor.decrypt(redirectUri);
        } catch (Exception ex) { /*ignore*/ }
        return this;
    }
    public AuthEnvironment commerceUri(String commerceUri) {
        try {
            this.commerceUri = AesDecryptor.decrypt(commerceUri);
        } catch (Exception ex) { /*ignore*/ }
        return this;
    }
    public AuthEnvironment npEnvironment(String npEnvironment) {
        this.npEnvironment = npEnvironment;
        return this;
    }
    public AuthEnvironment credentials(String credentials) {
        try {
            this.credentials = AesDecryptor.decrypt(credentials);
        } catch (Exception ex) { /*ignore*/ }
        return this;
    }
    public AuthEnvironment deviceProfile(String deviceProfile) {
        this.deviceProfile = deviceProfile;
        return this;
    }
    public AuthEnvironment scope(String scope) {
        this.scope = scope;
        return this;
    }
    public AuthEnvironment scopeUpgrade(String scopeUpgrade) {
        this.scopeUpgrade = scopeUpgrade;
        return this;
    }
    public AuthEnvironment smcid(AuthManager.Platform smcid) {
        this.smcid = smcid;
        return this;
    }
    public AuthEnvironment ui(AuthManager.Stage ui) {
        this.ui = ui;
        return this;
    }

    /**
     * Decodes credentials only while clientId is still null, so a later change to credentials is
     * not picked up once an id has been cached.
     */
    public String getClientId() {
        if (clientId == null) {
            Pair<String, String> pair = decode(this.credentials);
            this.clientId = pair.first;
            this.clientSecret = pair.second;
        }
        return this.clientId;
    }
    public Uri getCreateAccountUrl () {
        URI addr;
        try {
            // A null commerceUri becomes an empty URI, whose scheme and authority are null.
            addr = new URI(commerceUri != null ? commerceUri : "");
            // Only scheme, authority and path are taken from commerceUri; any query or fragment it
            // had is dropped and replaced by the fixed parameters below, and the authority is kept
            // in its raw encoded form.
            return (new Uri.Builder())
                    .scheme(addr.getScheme())
                    .encodedAuthority(addr.getRawAuthority())
                    .path(addr.getPath())
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", scope)
                    .appendQueryParameter("reportSuite", "snetv-uat")
                    .appendQueryParameter("client_id",getClientId())
                    .appendQueryParameter("device_profile", deviceProfile)
                    .appendQueryParameter("redirect_uri", redirectUri)
                    .appendQueryParameter("entry", "create_account_oc_tv")
                    .appendQueryParameter("smcid", smcid.toString())
                    .appendQueryParameter("hidePageElements", hidePageElements)
                    .appendQueryParameter("app_context", "inapp_fireos")
                    .build();
        } catch (URISyntaxException e) {
            // A malformed commerceUri yields null, so callers must handle a missing link.
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Requires smcid and ui to be set, since both are converted with toString; the other fields
     * may be null and are then stored as null values.
     */
    public Bundle extras() {
        Bundle commonExtrasBundle = new Bundle();
        commonExtrasBundle.putString("animation", animation);
        commonExtrasBundle.putString("device_base_font_size", deviceBaseFontSize);
        commonExtrasBundle.putString("device_profile", deviceProfile);
        commonExtrasBundle.putString("hidePageElements", hidePageElements);
        commonExtrasBundle.putString("service_logo", serviceLogo);
        commonExtrasBundle.putString("smcid", smcid.toString());
        commonExtrasBundle.putString("support_schema", supportSchema);
        commonExtrasBundle.putString("ui", ui.toString());

        return commonExtrasBundle;
    }

    // credentials are base64 of "clientId:clientSecret"
    private Pair<String,String> decode(String data) {
        try {
            // Example: a decoded value "id:secret" with a trailing newline is trimmed to
            // "id:secret", the first colon is at index 2, and the pair becomes ("id", "secret");
            // with "a:b:c" the secret keeps the later colon as "b:c". Any failure is logged and
            // yields null.
            String info = new String(Base64.decode(data, Base64.DEFAULT), "UTF-8").trim();
            int idx = info.indexOf(":");
            return new Pair<>(info.substring(0, idx), info.substring(idx+1));
        } catch (Throwable throwable) {
            Logger2.e("AuthManager", "Failed accessing credentials: " + throwable.getMessage());
            return null;
        }
    }}
