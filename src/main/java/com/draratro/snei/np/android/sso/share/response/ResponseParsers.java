/*
 * Chooses a ResponseParser for a redirect URI and turns error responses into exceptions. newParser
 * prefers the fragment and falls back to the query string. Both verify methods return normally for
 * a non-error response and otherwise always throw: they map the codes present to an exception type
 * and downgrade any failed read to an ApiErrorException carrying only the status code.
 */
package com.draratro.snei.np.android.sso.share.response;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.oauth.exception.ApiErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.PdrErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.ResponseParseException;
import com.draratro.snei.np.android.sso.share.oauth.exception.ServerErrorException;

/**
 * ResponseParserのファクトリークラス.
 * @hide
 */
public class ResponseParsers {
    /**
     * Construct ResponseParser.
     * @param url original option Uri
     * @return r is ResponseParser.
     */
    public static ResponseParser newParser(final Uri url) {
        final String fragment = url.getFragment();
        // getFragment returns the decoded fragment, so a URI ending in "#" or having no fragment
        // is read from its query string instead.
        if (!TextUtils.isEmpty(fragment)) {
            return new FragmentResponse(url);
        } else {
            return new QueryResponse(url);
        }
    }

    /**
     * Convert Response to Error.
     * @param response responsepaser of http response.
     * @param statusCode original status code.
     * @throws ApiErrorException .
     * @throws ServerErrorException .
     */
    public static void verify(final ResponseParser response, final int statusCode)
            throws ApiErrorException, ServerErrorException {

        if (response.isError()) {
            try {
                // With error_code present the error becomes a ServerErrorException; getErrorCode
                // runs before getError, and any of these reads that fails ends in the catch below.
                if (response.hasErrorCode()) {
                    throw new ServerErrorException(statusCode, response.getErrorCode(), response.getError(),
                            response.optErrorDescription(null));
                } else {
                    throw new ApiErrorException(statusCode, response.getError(),
                            response.optErrorDescription(null), 2);
                }
            } catch (final ResponseParseException e) {
                // Reached, for example, by a response holding only pdr_error_code: isError is
                // true, but getError finds no error entry.
                throw new ApiErrorException(statusCode, 2);
            }
        }
    }

    /**
     * Convert Response to Error.
     * @param response responsepaser of http response.
     * @param statusCode original status code.
     * @throws PdrErrorException .
     * @throws ApiErrorException .
     * @throws ServerErrorException .
     */
    public static void verifyFromAccountWebApp(final ResponseParser response, final int statusCode)
            throws PdrErrorException, ApiErrorException, ServerErrorException {

        if (response.isError()) {
            try {
                // pdr_error_code takes precedence here; when error_code is also present, the
                // server error is built first and passed into the PdrErrorException.
                if (response.hasPdrErrorCode()) {
                    if (response.hasErrorCode()) {
                        final ServerErrorException source = new ServerErrorException(statusCode,
                                response.getErrorCode(), response.getError(), response.optErrorDescription(null));
                        throw new PdrErrorException(response.getPdrErrorCode(), source);
                    } else {
                        throw new PdrErrorException(response.getPdrErrorCode());
                    }

                } else if (response.hasErrorCode()) {
                    throw new ServerErrorException(statusCode, response.getErrorCode(), response.getError(),
                            response.optErrorDescription(null));
                } else {
                    throw new ApiErrorException(statusCode, response.getError(), response.optErrorDescription(null), 2);
                }
            } catch (final ResponseParseException e) {
                throw new ApiErrorException(statusCode, 2);
            }
        }
    }
}
