package com.draratro.snei.np.android.sso.share.reason;

/**
 * Reason codes: a base that names the source (0x8003 server error, 0x8013 PDR error, ...) in the
 * high half and the source's own code in the low half.
 */
public final class ReasonCodeUtil {

    /** The user closed the sign-in screen or cancelled. */
    private static final int USER_CANCEL = 0x800F0001;

    private ReasonCodeUtil() {
    }

    public static boolean isUserCancel(int reasonCode) {
        return reasonCode == USER_CANCEL;
    }

    public static int makeReasonCode(int base, int code) {
        return base | (code & 0xFFFF);
    }
}
