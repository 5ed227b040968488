/*
 * Exception for a pdr_error_code. Its reason code keeps the 0x8013 base in the high half and the
 * low 16 bits of the code, so code 5 gives 0x80130005. A server error, when attached, becomes the
 * cause and supplies the message; otherwise the message is "pdr_error_code=" plus the code.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.reason.ReasonCodeUtil;

/**
 * The account web app reported a pdr_error_code, possibly together with a server error.
 */
public class PdrErrorException extends SsoRequestException {

    private final int pdrErrorCode;

    public PdrErrorException(int pdrErrorCode) {
        this(pdrErrorCode, null);
    }

    public PdrErrorException(int pdrErrorCode, ServerErrorException source) {
        super(ReasonCodeUtil.makeReasonCode(0x80130000, pdrErrorCode),
                source != null ? source.getMessage() : "pdr_error_code=" + pdrErrorCode, source);
        this.pdrErrorCode = pdrErrorCode;
    }

    public int getPdrErrorCode() {
        return pdrErrorCode;
    }
}
