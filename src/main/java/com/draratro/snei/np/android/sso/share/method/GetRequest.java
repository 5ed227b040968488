/*
 * Fixes the HTTP method to GET for the base request class and answers true to doInput and false to
 * doOutput; the caller supplies only the URI.
 */
package com.draratro.snei.np.android.sso.share.method;

import com.draratro.snei.np.android.sso.share.net.http.HttpRequest;

/**
 * GETリクエストクラス.
 * @hide
 */
public class GetRequest extends HttpRequest {
    /**
     * {@link GetRequest}コンストラクタ.
     * @param uri URL
     */
    public GetRequest(final String uri) {
        super(uri);
    }

    @Override
    protected boolean doInput() {
        return true;
    }

    @Override
    protected boolean doOutput() {
        return false;
    }

    @Override
    protected String getMethod() {
        return "GET";
    }
}
