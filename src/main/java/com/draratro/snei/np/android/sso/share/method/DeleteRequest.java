/*
 * Fixes the HTTP method to DELETE for the base request class and answers true to doInput and false
 * to doOutput; the caller supplies only the URI.
 */
package com.draratro.snei.np.android.sso.share.method;

import com.draratro.snei.np.android.sso.share.net.http.HttpRequest;

/**
 * DELETEリクエストクラス.
 * @hide
 */
public class DeleteRequest extends HttpRequest {
    /**
     * {@link DeleteRequest}コンストラクタ.
     * @param uri URL
     */
    public DeleteRequest(final String uri) {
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
        return "DELETE";
    }
}
