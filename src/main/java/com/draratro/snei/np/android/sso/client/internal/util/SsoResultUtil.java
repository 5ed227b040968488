/*
 * Turns service results and exceptions into result bundles that share one set of error keys.
 * fromBundle fills in the error keys of a failed service result that lacks them. toResultBundle
 * maps each known exception type to a reason, error, code, status and description, and rethrows a
 * cancel as itself. Both paths write through putError, so the key layout is the same everywhere.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.ApiErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.PdrErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.ServerErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoServiceException;

/**
 * Result bundles. An error result holds its reason code ("9qz"), the OAuth error ("RhP"), an
 * error code ("Lqz": the server's, else the reason code), the HTTP status when known ("ndb") and a
 * description ("pob"). A cancel is not a result: it stays an OperationCanceledException.
 */
public final class SsoResultUtil {

    /**
     * Fallback reason and error code, used when the source gives none.
     */
    private static final int BAD_REQUEST = 0x8F0000FF;

    private SsoResultUtil() {
    }

    /** A result of the SSO service app; an error result gets the error keys. */
    public static Bundle fromBundle(Bundle result) {
        // Only a failed result (KEY_BOOLEAN_RESULT false or absent) that has no OAuth error yet is
        // changed, in place. A null, a successful or an already filled bundle is returned as
        // given.
        if (result != null && !result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)
                && !result.containsKey("RhP")) {
            int reason = result.getInt("9qz", BAD_REQUEST);
            String message = result.getString(AccountManager.KEY_ERROR_MESSAGE);
            // Example: a result holding only 9qz=5 gets RhP "service_error", Lqz 5 and no ndb, and
            // its pob also becomes "service_error" because the message is null.
            putError(result, reason, message != null ? message : "service_error",
                    result.getInt(AccountManager.KEY_ERROR_CODE, reason), 0, message);
        }
        return result;
    }

    public static Bundle fromException(Exception e) {
        return toResultBundle(e);
    }

    public static Bundle toResultBundle(Exception e) {
        if (e instanceof OperationCanceledException) {
            // The cancel leaves as its own checked type without being declared; sneakyThrow never
            // returns, so the throw keyword only satisfies the compiler.
            throw SsoResultUtil.<RuntimeException>sneakyThrow(e);
        }
        Bundle bundle = new Bundle();
        if (e instanceof ServerErrorException) {
            ServerErrorException error = (ServerErrorException) e;
            putError(bundle, error.getReasonCode(), error.getError(), error.getErrorCode(),
                    error.getStatusCode(), error.getErrorDescription());
        } else if (e instanceof PdrErrorException) {
            PdrErrorException error = (PdrErrorException) e;
            // When the cause is a server error, it supplies the OAuth error and the status;
            // otherwise the error is "pdr_error" and no status is stored.
            ServerErrorException source = error.getCause() instanceof ServerErrorException
                    ? (ServerErrorException) error.getCause() : null;
            putError(bundle, error.getReasonCode(), source != null ? source.getError() : "pdr_error",
                    error.getPdrErrorCode(), source != null ? source.getStatusCode() : 0,
                    error.getMessage());
        } else if (e instanceof ApiErrorException) {
            ApiErrorException error = (ApiErrorException) e;
            // Unlike the other branches, this one also uses the reason code as the error code.
            putError(bundle, error.getReasonCode(),
                    error.getError() != null ? error.getError() : "unexpected_response",
                    error.getReasonCode(), error.getStatusCode(), error.getErrorDescription());
        } else if (e instanceof SsoServiceException) {
            int reason = ((SsoServiceException) e).getReasonCode();
            putError(bundle, reason, "service_error", reason, 0, e.getMessage());
        } else {
            // Any other exception maps to "invalid_request" for an IllegalArgumentException and
            // "internal_error" otherwise, with its toString as the description.
            putError(bundle, BAD_REQUEST,
                    e instanceof IllegalArgumentException ? "invalid_request" : "internal_error",
                    BAD_REQUEST, 0, String.valueOf(e));
        }
        return bundle;
    }

    public static Bundle copyExtras(Bundle extras) {
        return new Bundle(extras);
    }

    private static void putError(Bundle bundle, int reason, String error, int errorCode,
            int status, String description) {
        bundle.putInt("9qz", reason);
        bundle.putString("RhP", error != null ? error : "server_error");
        bundle.putInt("Lqz", errorCode);
        // A status of zero or less leaves ndb absent, which marks the status as unknown.
        if (status > 0) {
            bundle.putInt("ndb", status);
        }
        // The description falls back to the stored OAuth error, which the step above never leaves
        // null.
        bundle.putString("pob", description != null ? description : bundle.getString("RhP"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the checked exception is thrown without a throws
        // clause that names it.
        throw (T) thrown;
    }
}
