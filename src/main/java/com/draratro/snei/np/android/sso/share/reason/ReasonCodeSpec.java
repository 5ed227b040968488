package com.draratro.snei.np.android.sso.share.reason;

/**
 * What a reason code asks of the caller.
 */
public final class ReasonCodeSpec {

    /** The request needs an activity to show the sign-in page. */
    private static final int ACTIVITY_REQUIRED = 0x80F00004;

    private final int reasonCode;

    private ReasonCodeSpec(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public static ReasonCodeSpec lookupReasonCodeSpec(int reasonCode) {
        return new ReasonCodeSpec(reasonCode);
    }

    /** True when the result should carry an intent that opens the sign-in page. */
    public boolean isReturnIntentInAuthenticator() {
        return reasonCode == ACTIVITY_REQUIRED;
    }
}
