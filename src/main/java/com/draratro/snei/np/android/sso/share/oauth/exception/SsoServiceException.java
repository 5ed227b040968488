/*
 * Exception that carries an integer reason code beside its message. When no message is given, the
 * message is the code in eight upper-case hex digits, so reason code 0x80F00004 reads
 * "reason=0x80F00004".
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * A session error that carries its reason code (see ReasonCodeUtil).
 */
public class SsoServiceException extends SsoSessionException {

    private final int reasonCode;

    public SsoServiceException(int reasonCode) {
        this(reasonCode, null, null);
    }

    public SsoServiceException(int reasonCode, String message) {
        this(reasonCode, message, null);
    }

    public SsoServiceException(int reasonCode, String message, Throwable cause) {
        super(message != null ? message : String.format("reason=0x%08X", reasonCode), cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
