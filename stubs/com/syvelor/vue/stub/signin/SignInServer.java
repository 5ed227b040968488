/*
 * Serves OAuth 2.0-style sign-in endpoints for one registered client on a free loopback port. The
 * authorize endpoint issues single-use codes tied to the redirect URI and a user from an npsso
 * cookie session. The token endpoint, with Basic client authentication, trades a code or refresh
 * token for a new access and refresh token pair. DELETE requests revoke a pair or end a session.
 * The handlers share four concurrent maps, and calls records each request in order.
 */
package com.syvelor.vue.stub.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the sign-in service (authorize, token, token delete, session sign-out): a local
 * HTTP server on 127.0.0.1 for one registered client, signing the user in without a login page.
 */
public final class SignInServer {

    private final SecureRandom random = new SecureRandom();
    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;
    private final String base;
    /** npsso cookie value to user. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** code to the redirect URI it was issued for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** refresh token to its user. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** access token to the refresh token issued with it. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** "METHOD path" of every request, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public SignInServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/2.0/oauth/authorize", this::authorize);
        server.createContext("/2.0/oauth/token", this::token);
        server.createContext("/2.0/oauth/session", this::session);
        server.start();
    }

    public String base() {
        return base;
    }

    /** The redirect URI registered for the client. */
    public String redirectUri() {
        return base + "/signed-in";
    }

    public int sessionCount() {
        return sessions.size();
    }

    public boolean isValidAccessToken(String accessToken) {
        return accessToken != null && accessTokens.containsKey(accessToken);
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        calls.add("GET /2.0/oauth/authorize" + ("none".equals(q.get("prompt")) ? " prompt=none" : ""));
        if (!clientId.equals(q.get("client_id")) || !redirectUri().equals(q.get("redirect_uri"))
                || !"code".equals(q.get("response_type"))) {
            error(ex, 400, "invalid_request", 4000);
            return;
        }
        String session = cookie(ex, "npsso");
        String user = session != null ? sessions.get(session) : null;
        StringBuilder location = new StringBuilder(redirectUri());
        if (user == null && "none".equals(q.get("prompt"))) {
            location.append("?error=login_required&error_description=").append(enc("sign-in needed"));
        } else {
            if (user == null) {
                session = newId();
                user = "user" + random.nextInt(1000);
                sessions.put(session, user);
                ex.getResponseHeaders().add("Set-Cookie", "npsso=" + session + "; Path=/; HttpOnly");
            }
            String code = newId();
            codes.put(code, q.get("redirect_uri") + " " + user);
            location.append("?code=").append(code);
        }
        if (q.get("state") != null) {
            location.append("&state=").append(enc(q.get("state")));
        }
        ex.getResponseHeaders().add("Location", location.toString());
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        calls.add(ex.getRequestMethod() + " " + path);
        if ("DELETE".equals(ex.getRequestMethod()) && path.startsWith("/2.0/oauth/token/")) {
            String refreshToken = path.substring("/2.0/oauth/token/".length());
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String accessToken = auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (accessToken == null || !refreshToken.equals(accessTokens.get(accessToken))) {
                error(ex, 401, "invalid_token", 4003);
                return;
            }
            accessTokens.remove(accessToken);
            refreshTokens.remove(refreshToken);
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod())
                || !basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            error(ex, 401, "invalid_client", 4001);
            return;
        }
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = null;
        if ("authorization_code".equals(f.get("grant_type"))) {
            String grant = f.get("code") != null ? codes.remove(f.get("code")) : null;
            if (grant != null && grant.startsWith(f.get("redirect_uri") + " ")) {
                user = grant.substring(grant.indexOf(' ') + 1);
            }
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            user = f.get("refresh_token") != null ? refreshTokens.remove(f.get("refresh_token")) : null;
            accessTokens.values().remove(f.get("refresh_token"));
        } else {
            error(ex, 400, "unsupported_grant_type", 4004);
            return;
        }
        if (user == null) {
            error(ex, 400, "invalid_grant", 4002);
            return;
        }
        String accessToken = newId();
        String refreshToken = newId();
        accessTokens.put(accessToken, refreshToken);
        refreshTokens.put(refreshToken, user);
        // expires_in and refresh_token_expires_in are fixed values, and no token here ever
        // expires, unlike a real OAuth 2.0 server, which rejects a token after its stated
        // lifetime.
        json(ex, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"" + refreshToken + "\",\"refresh_token_expires_in\":86400,"
                + "\"scope\":\"" + String.valueOf(f.get("scope")).replace("\"", "") + "\"}");
    }

    /** Sign-out: ends the session that the npsso cookie names. */
    private void session(HttpExchange ex) throws IOException {
        calls.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        if (!"DELETE".equals(ex.getRequestMethod())
                || !clientId.equals(form(ex.getRequestURI().getRawQuery()).get("client_id"))) {
            error(ex, 400, "invalid_request", 4000);
            return;
        }
        String session = cookie(ex, "npsso");
        if (session != null) {
            sessions.remove(session);
        }
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The description is the error's name, as the app compares it with "invalid_grant". */
    private static void error(HttpExchange ex, int status, String error, int code) throws IOException {
        json(ex, status, "{\"error\":\"" + error + "\",\"error_code\":" + code
                + ",\"error_description\":\"" + error + "\"}");
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
