/*
 * Loads the data file once, then serves requests on a pool of daemon threads bound to a free
 * loopback port, so several requests can run at once over the shared token set and request list.
 * handle records each request, splits its query on & or ;, and routes by path and Host header:
 * creative segments on any host, then the two ad hosts. An unmatched path on the DAI host gets
 * 404, and any other host gets 502. Failures travel as Fail with their status, and a failed JSON
 * lookup gives 500 with the exception text. Requests to the sync-token host other than /s need a
 * token that an earlier /s on the same instance handed out.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad servers, answering from a data file of ads and ad pods: FreeWheel's host
 * (sync token /s, cookie /c, /ad/g/1 with resp=m3u8 for the stream with its site section's pods
 * stitched in and resp=smrx for their SmartXML schedule) and the DAI stream server the IMA SDK
 * stand-in asks (/dai/KEY/stream, KEY an asset key or CMS id/video id, for the stream id, the
 * stitched stream and its ad breaks). Pods stand at content times in the data file, and at stream
 * times (the ads before added) in the SmartXML and the ad breaks; an ad is stitched in as
 * one-second segments /creative/AD-N.ts, the first with the ad id as its ID3 TIT2. Plain HTTP on
 * 127.0.0.1, reached as the JVM's HTTP proxy, so the app's host names stay. Every request is kept
 * in requests (host, path and query), for tests.
 */
public class AdStandIn {
    public static final String FREEWHEEL_HOST = "5cfe7.s.fwmrm.net";
    public static final String DAI_HOST = "dai.ads.example";

    private final JSONObject data;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public AdStandIn(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ad-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port to give the JVM as its HTTP proxy (http.proxyHost 127.0.0.1). */
    public int proxyPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        requests.add(host + path + (raw == null ? "" : "?" + raw));
        for (String pair : raw == null ? new String[0] : raw.split("[&;]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int status = 200;
        byte[] body;
        try {
            Matcher m;
            if ((m = Pattern.compile("/creative/(\\w+)-(\\d+)\\.ts").matcher(path)).matches()) {
                body = ApiStandIn.segment(m.group(2).equals("0") ? new JSONObject().put("TIT2", m.group(1)) : null);
            } else if (host.equals(FREEWHEEL_HOST)) {
                body = freeWheel(path, query).getBytes(StandardCharsets.UTF_8);
            } else if (host.equals(DAI_HOST) && (m = Pattern.compile("/dai/(.+)/(stream|master\\.m3u8)").matcher(path)).matches()) {
                body = dai(m.group(1), m.group(2).equals("stream")).getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Fail(host.equals(FREEWHEEL_HOST) || host.equals(DAI_HOST) ? 404 : 502, "not served: " + host + path);
            }
        } catch (Fail e) {
            status = e.status;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private String freeWheel(String path, Map<String, String> query) throws Fail, JSONException {
        if (path.equals("/s")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return token;
        }
        if (!tokens.contains(String.valueOf(query.get("_fw_syncing_token")))) throw new Fail(400, "unknown sync token");
        JSONArray pods = data.getJSONObject("freewheel").optJSONArray(String.valueOf(query.get("csid")));
        pods = pods == null ? new JSONArray() : pods;
        String resp = String.valueOf(query.get("resp"));
        if (path.equals("/c")) {
            return "";
        } else if (path.equals("/ad/g/1") && resp.startsWith("smrx")) {
            return smartXml(pods);
        } else if (path.equals("/ad/g/1") && resp.startsWith("m3u8") && query.containsKey("_fw_lpu")) {
            return stitch(query.get("_fw_lpu"), pods, "http://" + FREEWHEEL_HOST);
        }
        throw new Fail(404, "no such request");
    }

    private String dai(String key, boolean stream) throws Fail, JSONException {
        JSONObject entry = data.getJSONObject("dai").optJSONObject(key);
        if (entry == null) throw new Fail(404, "no stream for " + key);
        JSONArray pods = entry.getJSONArray("pods");
        if (!stream) return stitch(entry.getString("content"), pods, "http://" + DAI_HOST);
        JSONArray breaks = new JSONArray();
        double before = 0;
        for (int i = 0; i < pods.length(); i++) {
            JSONArray ads = new JSONArray();
            double start = pods.getJSONObject(i).getDouble("time") + before;
            for (String id : ids(pods.getJSONObject(i))) {
                JSONObject ad = data.getJSONObject("ads").getJSONObject(id);
                ads.put(new JSONObject(ad.toString()).put("id", id));
                before += ad.getDouble("duration");
            }
            breaks.put(new JSONObject().put("start", start).put("end", pods.getJSONObject(i).getDouble("time") + before).put("ads", ads));
        }
        return new JSONObject().put("stream_id", UUID.randomUUID().toString())
                .put("stream_manifest", "http://" + DAI_HOST + "/dai/" + key + "/master.m3u8").put("ad_breaks", breaks).toString();
    }

    private static String[] ids(JSONObject pod) throws JSONException {
        JSONArray ads = pod.getJSONArray("ads");
        String[] ids = new String[ads.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = ads.getString(i);
        return ids;
    }

    /** The content playlist with each pod's ads put in before the first segment at or after its time. */
    private String stitch(String contentUrl, JSONArray pods, String adBase) throws Fail, JSONException {
        String content;
        URL base;
        try {
            base = new URL(contentUrl);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            StringBuilder out = new StringBuilder();
            double time = 0;
            int next = 0;
            for (String line : content.split("\\r?\\n")) {
                if (line.startsWith("#EXTINF:")) {
                    for (; next < pods.length() && pods.getJSONObject(next).getDouble("time") <= time; next++) {
                        out.append("#EXT-X-DISCONTINUITY\n");
                        for (String id : ids(pods.getJSONObject(next))) {
                            for (int i = 0; i < data.getJSONObject("ads").getJSONObject(id).getInt("duration"); i++) {
                                out.append("#EXTINF:1.0,\n").append(adBase).append("/creative/").append(id).append('-').append(i).append(".ts\n");
                            }
                        }
                        out.append("#EXT-X-DISCONTINUITY\n");
                    }
                    time += Double.parseDouble(line.substring(8, line.indexOf(',')));
                }
                out.append(line.isEmpty() || line.startsWith("#") ? line : new URL(base, line).toString()).append('\n');
            }
            return out.toString();
        } catch (IOException e) {
            throw new Fail(502, "content not fetched: " + e);
        }
    }

    /** The SmartXML schedule: the pods' ads with their creatives, and a temporal ad slot per pod at its stream time. */
    private String smartXml(JSONArray pods) throws JSONException {
        StringBuilder ads = new StringBuilder("<adResponse><ads>"), slots = new StringBuilder();
        Map<String, Integer> replicas = new HashMap<>();
        double before = 0;
        for (int i = 0; i < pods.length(); i++) {
            JSONObject pod = pods.getJSONObject(i);
            slots.append("<temporalAdSlot customId=\"").append(pod.getString("id")).append("\" timePosition=\"")
                    .append(pod.getDouble("time") + before).append("\" timePositionClass=\"").append(pod.getString("class")).append("\"><selectedAds>");
            for (String id : ids(pod)) {
                JSONObject ad = data.getJSONObject("ads").getJSONObject(id);
                if (!replicas.containsKey(id)) {
                    ads.append("<ad adId=\"").append(id).append("\" adUnit=\"_fw_video\"><creatives><creative creativeId=\"")
                            .append(ad.getString("creative")).append("\" duration=\"").append(ad.getDouble("duration")).append("\"/></creatives></ad>");
                }
                replicas.merge(id, 1, Integer::sum);
                before += ad.getDouble("duration");
                slots.append("<adReference adId=\"").append(id).append("\" creativeId=\"").append(ad.getString("creative"))
                        .append("\" creativeRenditionId=\"").append(ad.getString("rendition")).append("\" replicaId=\"")
                        .append(replicas.get(id)).append("\"/>");
            }
            slots.append("</selectedAds></temporalAdSlot>");
        }
        return ads.append("</ads><siteSection><videoPlayer><videoAsset><adSlots>").append(slots)
                .append("</adSlots></videoAsset></videoPlayer></siteSection></adResponse>").toString();
    }
}
