package standin;

import com.draratro.sie.nightraven.data.environment.Environment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the backend (user-auth, user, EPG and media hosts of an Environment, and the CDN
 * files and video hosts): HTTPS on 127.0.0.1, answering from a data file. A video is an HLS
 * playlist of one-second segments; a segment may carry an ID3v2 tag the data file gives it. It is reached through an HTTPS
 * proxy port of its own (a CONNECT tunnel to the served hosts), so the app's addresses stay.
 */
public class ApiStandIn {
    public static final String FILES_HOST = "files.cdn.example";
    public static final String PASSWORD = "standin";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final JSONObject data;
    private final String userAuth, user, epg, media;
    private final Set<String> hosts = new LinkedHashSet<>();
    private final Set<String> videoHosts = new LinkedHashSet<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;
    private final ServerSocket proxy;
    /** PKCS12 key store holding the server's certificate (also usable as a trust store). */
    public final File keyStore;

    public ApiStandIn(File dataFile, Environment env, File keyStoreDir) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        userAuth = base(env.USER_AUTH());
        user = base(env.USER());
        epg = base(env.EPG());
        media = base(env.MEDIA_FW());
        hosts.add(FILES_HOST);
        for (java.util.Iterator<String> it = data.getJSONObject("videos").keys(); it.hasNext(); ) {
            String video = it.next();
            videoHosts.add(video.substring(0, video.indexOf('/')));
        }
        hosts.addAll(videoHosts);
        StringBuilder san = new StringBuilder();
        for (String host : hosts) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        keyStore = new File(keyStoreDir, "api-standin-" + Integer.toHexString(san.toString().hashCode()) + ".p12");
        if (!keyStore.exists()) {
            keyStoreDir.mkdirs();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "api", "-keyalg", "EC", "-dname", "CN=api-standin", "-validity", "3650", "-ext", san.toString())
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, loopback);
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client)).start();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /** The port to give the JVM as its HTTPS proxy (https.proxyHost 127.0.0.1). */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private String base(String url) {
        URI uri = URI.create(url);
        hosts.add(uri.getHost());
        return uri.getHost() + uri.getPath();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "api-standin");
        t.setDaemon(true);
        return t;
    }

    // ---- proxy: CONNECT host:443 to a served host opens a tunnel to the HTTPS server

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) throw new IOException("closed");
                head.write(b);
            }
            String[] line = head.toString("ISO-8859-1").split("[ \r]");
            String host = line[1].replaceFirst(":\\d+$", "");
            if (!line[0].equals("CONNECT") || !hosts.contains(host)) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            daemon(() -> pipe(client, upstream)).start();
            pipe(upstream, client);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- the API

    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = host + exchange.getRequestURI().getRawPath();
        if (videoHosts.contains(host)) {
            video(exchange, path);
            return;
        }
        String reqPayload = exchange.getRequestHeaders().getFirst("reqPayload");
        String session = reqPayload != null && sessions.contains(reqPayload) ? reqPayload : null;
        int status = 200;
        String body;
        try {
            if (!exchange.getRequestMethod().equals("GET")) throw new Fail(405, "method not allowed");
            if (path.startsWith(FILES_HOST + "/")) {
                session = null;
                body = files(path.substring(FILES_HOST.length()));
            } else if (path.equals(userAuth + "/auth2/token")) {
                session = UUID.randomUUID().toString();
                body = envelope(token(query(exchange.getRequestURI().getRawQuery()), session));
                sessions.add(session);
            } else if (session == null) {
                throw new Fail(401, reqPayload == null ? "reqPayload missing" : "session unknown");
            } else {
                body = envelope(api(path));
            }
        } catch (Fail | JSONException e) {
            status = e instanceof Fail ? ((Fail) e).status : 500;
            body = error(status, e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (session != null) exchange.getResponseHeaders().set("reqPayload", session);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- the videos: playlists and their segments NAME-N.ts

    private void video(HttpExchange exchange, String path) throws IOException {
        Matcher m = Pattern.compile("(.*)-(\\d+)\\.ts").matcher(path);
        JSONObject video = data.optJSONObject("videos").optJSONObject(m.matches() ? m.group(1) + ".m3u8" : path);
        byte[] body = null;
        if (video != null && !m.matches()) {
            body = playlist(video, path.substring(path.lastIndexOf('/') + 1, path.length() - 5)).getBytes(StandardCharsets.UTF_8);
        } else if (video != null && Integer.parseInt(m.group(2)) < video.optInt("seconds")) {
            JSONObject id3 = video.optJSONObject("id3");
            body = segment(id3 == null ? null : id3.optJSONObject(m.group(2)));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** The video's playlist: its bitrate ladder and audio renditions, then its one-second segments NAME-N.ts. */
    public static String playlist(JSONObject video, String name) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n")
                .append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n")
                .append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n")
                .append("#EXT-X-STREAM-INF:BANDWIDTH=1500000,AUDIO=\"a\"\nlow.m3u8\n")
                .append("#EXT-X-STREAM-INF:BANDWIDTH=4500000,AUDIO=\"a\"\nhigh.m3u8\n")
                .append("#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=300000,URI=\"iframe.m3u8\"\n");
        if (video.has("date")) b.append("#EXT-X-PROGRAM-DATE-TIME:").append(video.optString("date")).append('\n');
        for (int i = 0; i < video.optInt("seconds"); i++) b.append("#EXTINF:1.0,\n").append(name).append('-').append(i).append(".ts\n");
        return b.append(video.optBoolean("live") ? "" : "#EXT-X-ENDLIST\n").toString();
    }

    /** A segment: an ID3v2.4 tag holding the given frames (text frames in UTF-8), if any, then one null TS packet. */
    public static byte[] segment(JSONObject frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (java.util.Iterator<String> it = frames == null ? java.util.Collections.emptyIterator() : frames.keys(); it.hasNext(); ) {
            String id = it.next();
            byte[] text = ((id.startsWith("T") ? "\u0003" : "") + frames.optString(id)).getBytes(StandardCharsets.UTF_8);
            tag.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            tag.write(syncsafe(text.length), 0, 4);
            tag.write(new byte[2], 0, 2);
            tag.write(text, 0, text.length);
        }
        if (tag.size() > 0) {
            out.write(new byte[] {'I', 'D', '3', 4, 0, 0}, 0, 6);
            out.write(syncsafe(tag.size()), 0, 4);
            out.write(tag.toByteArray(), 0, tag.size());
        }
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        packet[1] = 0x1f;
        packet[2] = (byte) 0xff;
        packet[3] = 0x10;
        out.write(packet, 0, packet.length);
        return out.toByteArray();
    }

    private static byte[] syncsafe(int n) {
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    private static JSONObject query(String raw) {
        JSONObject query = new JSONObject();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    query.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception ignored) {
                }
            }
        }
        return query;
    }

    private static String envelope(Object body) throws JSONException {
        return new JSONObject().put("header", new JSONObject().put("status", "success")
                .put("time_stamp", iso(System.currentTimeMillis()))).put("body", body).toString();
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("header", new JSONObject().put("status", "failure")
                    .put("error", new JSONObject().put("code", code).put("message", message))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject token(JSONObject query, String session) throws JSONException, Fail {
        for (String key : new String[]{"device_id", "device_type_id", "access_token"}) {
            if (query.optString(key).isEmpty()) throw new Fail(400, key + " missing");
        }
        JSONObject token = new JSONObject(data.getJSONObject("account").toString());
        token.put("session_id", session);
        token.put("profiles_exist", data.getJSONObject("profiles").getJSONArray("profiles").length() > 0);
        return token;
    }

    private Object api(String path) throws JSONException, Fail {
        Matcher m;
        if (path.equals(user + "/profile/ids")) {
            return data.getJSONObject("profiles");
        } else if ((m = match(user, "/profile/(\\d+)", path)) != null) {
            JSONArray profiles = data.getJSONObject("profiles").getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                if (profiles.getJSONObject(i).getString("profile_id").equals(m.group(1))) return new JSONObject();
            }
            throw new Fail(404, "no profile " + m.group(1));
        } else if ((m = match(epg, "/timeline/live/(\\d+)/watch_history_size/\\d+/coming_up_size/\\d+", path)) != null) {
            JSONObject slot = slotAt(m.group(1), System.currentTimeMillis());
            return new JSONObject().put("strands", new JSONArray().put(new JSONObject().put("id", "now_playing")
                    .put("programs", new JSONArray().put(program(slot.getString("program"), slot.getString("airing"))))));
        } else if ((m = match(epg, "/program/(\\d+)(?:/airing/(\\d+))?", path)) != null) {
            return new JSONObject().put("program", program(m.group(1), m.group(2)));
        } else if ((m = match(media, "/stream/(channel|airing)/(\\d+)", path)) != null) {
            return found(data.getJSONObject("streams"), m.group(1) + "/" + m.group(2));
        }
        throw new Fail(404, "no such path");
    }

    private String files(String path) throws JSONException, Fail {
        Matcher m;
        JSONObject cdn = data.getJSONObject("cdn");
        if (match("", "/gacfg/(prod|staging)/[\\d.]+/channel/(android_tv|firetv)\\.json", path) != null) {
            return cdn.getJSONObject("channel").toString();
        } else if ((m = match("", "/vmf/(prod|staging)/[\\d.]+/stream/(channel|airing)/(\\d+)/client/(android_tv|firetv)\\.json", path)) != null) {
            return new JSONObject().put("body", found(cdn.getJSONObject("stream"), m.group(2) + "/" + m.group(3))).toString();
        }
        throw new Fail(404, "no such file");
    }

    private static Matcher match(String base, String regex, String path) {
        Matcher m = Pattern.compile(Pattern.quote(base) + regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JSONObject found(JSONObject map, String key) throws Fail {
        JSONObject value = map.optJSONObject(key);
        if (value == null) throw new Fail(404, "no " + key);
        return value;
    }

    // ---- the schedule: each channel's slots (minutes from midnight UTC) repeat every day

    private static long today() {
        long now = System.currentTimeMillis();
        return now - now % DAY;
    }

    private JSONObject slotAt(String channelId, long time) throws JSONException, Fail {
        JSONArray slots = data.getJSONObject("schedule").optJSONArray(channelId);
        if (slots == null) throw new Fail(404, "no channel " + channelId);
        long minute = (time - today()) / 60000;
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            if (slot.getLong("start") <= minute && minute < slot.getLong("start") + slot.getLong("minutes")) return slot;
        }
        throw new Fail(404, "nothing on air on " + channelId);
    }

    /** The program with today's airings; airing_date is the given airing's, else the one on air, else the first. */
    private JSONObject program(String programId, String airingId) throws JSONException, Fail {
        JSONObject source = data.getJSONObject("programs").optJSONObject(programId);
        if (source == null) throw new Fail(404, "no program " + programId);
        String channelId = source.getString("channel");
        JSONObject channel = data.getJSONObject("channels").getJSONObject(channelId);
        JSONArray slots = data.getJSONObject("schedule").getJSONArray(channelId);
        JSONArray airings = new JSONArray();
        long now = System.currentTimeMillis();
        String airingDate = null;
        boolean found = airingId == null;
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            if (!slot.getString("program").equals(programId)) continue;
            long start = today() + slot.getLong("start") * 60000, end = start + slot.getLong("minutes") * 60000;
            boolean live = start <= now && now < end;
            airings.put(new JSONObject().put("airing_id", slot.getInt("airing")).put("airing_date", iso(start))
                    .put("airing_enddate", iso(end)).put("channel_id", channel.getInt("channel_id"))
                    .put("channel_name", channel.getString("name")).put("age_rating", source.getString("age_rating"))
                    .put("badge", live ? "live" : end <= now ? "catchup" : "coming_up"));
            boolean asked = slot.getString("airing").equals(airingId);
            found |= asked;
            if (airingDate == null || asked || (airingId == null && live)) airingDate = iso(start);
        }
        if (!found) throw new Fail(404, "no airing " + airingId);
        JSONObject program = new JSONObject(source.toString());
        program.remove("channel");
        program.remove("age_rating");
        return program.put("id", Integer.parseInt(programId)).put("channel", channel)
                .put("airing_date", airingDate).put("airings", airings);
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
