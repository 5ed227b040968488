/*
 * Sends one request over HttpURLConnection using the subclass's method, input and output flags,
 * optional body and headers, then returns the status, Location header and body text. Headers keep
 * insertion order, and setting a name again overwrites the earlier value. The connection is
 * disconnected in every case, including when an exception escapes.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP exchange; subclasses name the method. Redirects are not followed, so a 302 and its
 * Location reach the caller.
 */
public abstract class HttpRequest {

    /**
     * The same limit applies to connecting and to reading, so each phase can block for up to 20
     * seconds.
     */
    private static final int TIMEOUT_MS = 20 * 1000;

    private final String uri;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpRequest(final String uri) {
        this.uri = uri;
    }

    protected abstract boolean doInput();

    protected abstract boolean doOutput();

    protected abstract String getMethod();

    /** The body that a request with output sends; none by default. */
    protected HttpContent getContent() {
        return null;
    }

    public HttpRequest setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Response execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        try {
            conn.setRequestMethod(getMethod());
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(doInput());
            conn.setDoOutput(doOutput());
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // The body is asked for only when doOutput is true, and a null body sends nothing.
            HttpContent content = doOutput() ? getContent() : null;
            if (content != null) {
                OutputStream out = conn.getOutputStream();
                content.writeTo(out);
                out.close();
            }
            // Reading the status makes the connection send the request if no body was written.
            int status = conn.getResponseCode();
            String body = null;
            if (doInput()) {
                // Statuses of 400 and above read the error stream, which may be null, and then the
                // body is the empty string. Without input the body stays null.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                body = in == null ? "" : read(in);
            }
            return new Response(status, conn.getHeaderField("Location"), body);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4 KB at a time until read signals the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The whole body is decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }

    /** Status, Location header and body of a response. */
    public static final class Response {
        public final int status;
        public final String location;
        public final String body;

        Response(int status, String location, String body) {
            this.status = status;
            this.location = location;
            this.body = body;
        }
    }
}
