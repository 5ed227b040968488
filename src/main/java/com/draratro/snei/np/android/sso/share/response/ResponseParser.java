/*
 * Common read interface over an authorization response, whatever its encoding;
 * ResponseParsers.verify and verifyFromAccountWebApp use only these methods to turn an error
 * response into an exception.
 */
package com.draratro.snei.np.android.sso.share.response;

import com.draratro.snei.np.android.sso.share.oauth.exception.ResponseParseException;

/**
 * レスポンスパーサーインターフェース.
 * @hide
 */
public interface ResponseParser {
    public boolean isError();

    public boolean hasErrorCode();

    public int getErrorCode() throws ResponseParseException;

    public boolean hasPdrErrorCode();

    public int getPdrErrorCode() throws ResponseParseException;

    public String getError() throws ResponseParseException;

    public String optErrorDescription(String defaultValue);

    public String getCode() throws ResponseParseException;
}
