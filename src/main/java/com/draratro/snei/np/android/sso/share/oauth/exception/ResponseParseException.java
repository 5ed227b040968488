package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * A response lacked a value or held one that could not be read.
 */
public class ResponseParseException extends Exception {

    public ResponseParseException() {
    }

    public ResponseParseException(String name) {
        super(name);
    }

    public ResponseParseException(Throwable cause) {
        super(cause);
    }
}
