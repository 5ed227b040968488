package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stand-in for the store's create-account/purchase page (billing is not rebuilt): on 127.0.0.1,
 * it sends every visitor back to the redirect_uri it was given with an "unpaid" error, never a code.
 */
public class StoreStandIn {
    public static final String ERROR_CODE = "402";
    public static final String ERROR_DESCRIPTION = "Subscription not paid";

    private final HttpServer server;

    public StoreStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, as the page passes it in "localhost". */
    public String authority() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String redirect = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("redirect_uri=")) redirect = URLDecoder.decode(pair.substring(13), "UTF-8");
        }
        if (redirect == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                    + "error=unpaid&error_code=" + ERROR_CODE + "&error_description=" + URLEncoder.encode(ERROR_DESCRIPTION, "UTF-8"));
            exchange.sendResponseHeaders(302, -1);
        }
        exchange.close();
    }
}
