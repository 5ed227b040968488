/*
 * Exception for a server error with a numeric error_code. The reason code joins base 0x80030000
 * with the low 16 bits of that code, so error_code 0x10005 yields 0x80030005 while getErrorCode
 * still returns the full value. The error string becomes the message, and when it is null
 * SsoServiceException falls back to the formatted reason code.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.reason.ReasonCodeUtil;

/**
 * The server answered with an error that has a numeric error_code.
 */
public class ServerErrorException extends SsoRequestException {

    private final int statusCode;
    private final int errorCode;
    private final String error;
    private final String errorDescription;

    public ServerErrorException(int statusCode, int errorCode, String error, String errorDescription) {
        super(ReasonCodeUtil.makeReasonCode(0x80030000, errorCode), error, null);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
