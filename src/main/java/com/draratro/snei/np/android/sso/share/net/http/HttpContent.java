/*
 * Abstract request body; HttpRequest writes it into the connection's output stream through
 * writeTo.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request body.
 */
public abstract class HttpContent {

    public abstract InputStream getContent();

    public abstract void writeTo(OutputStream out) throws IOException;
}
