package standin;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a TV on the network running the app's Cast receiver app (the receiver is not
 * rebuilt): once started, the media router finds the TV. Its receiver app greets each session that
 * joins with onConnect, answers each request on the protocol namespace as the protocol says, plays
 * the stream of the airing it is asked to play (its length from the HLS playlist of the airing's
 * first URL), and reports its playback every statusPeriod seconds while the session is on. The
 * session's end stops playback.
 */
public class CastReceiverStandIn implements Cast.MessageReceivedCallback {
    public final CastDevice device = new CastDevice("Living Room TV");
    /** The requests the receiver app got, in order. */
    public final List<JSONObject> got = new ArrayList<>();
    private Context context;
    private String namespace;
    private ScheduledExecutorService thread;
    private ScheduledFuture<?> reports;
    private CastSession session;
    // the playback: an item (null when Idle), where it was at a time, and the stream's length
    private String state = "Idle";
    private JSONObject item;
    private boolean live, startOver, captions;
    private double position, length;
    private long since;

    /** Joins the network: the app's media router finds the TV, whose receiver app has this id. */
    public void start(Context context, String receiverApplicationId, String namespace) {
        this.context = context.getApplicationContext();
        this.namespace = namespace;
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cast-receiver");
            t.setDaemon(true);
            return t;
        });
        device.apps.put(receiverApplicationId, this);
        MediaRouter.getInstance(context).addRoute(new MediaRouter.RouteInfo(device.friendlyName, device));
    }

    /** The TV leaves the network. */
    public void stop() {
        if (thread != null) {
            thread.shutdownNow();
        }
    }

    @Override
    public synchronized void onMessageReceived(CastDevice device, String namespace, String message) {
        try {
            JSONObject request = new JSONObject(message);
            got.add(request);
            CastSession current = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
            if (current == null) {
                return;
            }
            if (current != session) {
                end();
                session = current;
                // a build whose id doesn't start with "4." also gets the sender's standard media load
                send(new JSONObject().put("msgType", "onConnect").put("protocolVer", "1.0").put("buildId", "1.0")
                        .put("readOnlyProperties", new JSONArray().put("playbackStatus").put("playbackItem").put("adPods"))
                        .put("writableProperties", new JSONArray().put("closedCaptions").put("statusPeriod")));
            }
            String type = request.getString("msgType");
            switch (type) {
                case "getProperty":
                    String name = request.getString("propertyName");
                    Object value = name.equals("playbackStatus") ? status() : name.equals("adPods") ? new JSONArray()
                            : item == null ? JSONObject.NULL : item;
                    send(new JSONObject().put("msgType", "propertyValue").put("propertyName", name).put("value", value));
                    break;
                case "setProperty":
                    if (request.getString("propertyName").equals("closedCaptions")) {
                        captions = request.getJSONObject("value").getBoolean("active");
                    } else if (request.getString("propertyName").equals("statusPeriod")) {
                        reportEvery(request.getInt("value"));
                    }
                    break;
                case "play":
                    respond(type, true);
                    JSONObject playing = new JSONObject(request.getJSONObject("playbackItem").toString())
                            .put("isLive", request.getBoolean("isLive"));
                    int from = request.optInt("playPosition", -1);
                    boolean startOver = request.getBoolean("startOver");
                    thread.execute(() -> play(current, playing, from, startOver));
                    break;
                case "pause":
                    if (state.equals("Streaming")) {
                        position = now();
                        state = "Paused";
                    }
                    respond(type, item != null);
                    break;
                case "resume":
                    if (state.equals("Paused")) {
                        since = System.currentTimeMillis();
                        state = "Streaming";
                    }
                    respond(type, item != null);
                    break;
                case "seek":
                    position = Math.max(0, Math.min(length, request.getDouble("seekPos")));
                    since = System.currentTimeMillis();
                    respond(type, item != null);
                    break;
                case "devKit":
                    send(new JSONObject().put("msgType", "receiverResponse").put("respondToMsgType", "devKit")
                            .put("responseStatus", true).put("configurables", request.get("configurables")));
                    break;
                case "favorite":
                    break;
                default:
                    respond(type, true);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Plays the item's stream for the session from the requested position; a live one, which gives
     * none, from its start in start-over and from its edge otherwise.
     */
    private void play(CastSession by, JSONObject playing, int from, boolean startOver) {
        double seconds = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(playing.getJSONObject("airing").getJSONArray("urls")
                    .getJSONObject(0).getString("src")).openConnection();
            try (InputStream in = c.getInputStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\r?\\n")) {
                    if (line.startsWith("#EXTINF:")) {
                        seconds += Double.parseDouble(line.substring(8, line.indexOf(',') < 0 ? line.length() : line.indexOf(',')));
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        synchronized (this) {
            if (session != by) {
                return;
            }
            item = playing;
            live = playing.optBoolean("isLive");
            this.startOver = startOver;
            length = seconds;
            position = from >= 0 ? from : startOver ? 0 : seconds;
            since = System.currentTimeMillis();
            state = "Streaming";
            try {
                send(new JSONObject().put("msgType", "airingLaunched").put("playbackItem", item));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reports the playback every period seconds from now on, while the session is on. */
    private void reportEvery(int period) {
        if (reports != null) {
            reports.cancel(false);
        }
        reports = period <= 0 ? null : thread.scheduleAtFixedRate(this::report, period, period, TimeUnit.SECONDS);
    }

    private synchronized void report() {
        try {
            if (session == null || !session.isConnected()) {
                end();
            } else {
                send(new JSONObject().put("msgType", "playbackStatus").put("playbackStatus", status()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session is over: its reports stop, and so does the playback. */
    private void end() {
        if (reports != null) {
            reports.cancel(false);
            reports = null;
        }
        session = null;
        item = null;
        state = "Idle";
    }

    private double now() {
        return state.equals("Streaming") ? Math.min(length, position + (System.currentTimeMillis() - since) / 1000.0) : position;
    }

    private JSONObject status() throws JSONException {
        if (item != null && !live && now() >= length) {
            item = null;
            state = "Idle";
        }
        return new JSONObject().put("playbackState", state).put("live", live).put("startOver", startOver)
                .put("progress", new JSONObject().put("currentTime", now()))
                .put("seekableRange", new JSONObject().put("start", 0).put("end", length))
                .put("cc", new JSONObject().put("active", captions));
    }

    private void respond(String type, boolean ok) throws JSONException {
        send(new JSONObject().put("msgType", "receiverResponse").put("respondToMsgType", type).put("responseStatus", ok));
    }

    /** A message from the receiver app to the sender of the current session. */
    private void send(JSONObject message) {
        session.receive(namespace, message.toString());
    }

    /** The last request of this type the receiver app got, or null. */
    public JSONObject last(String msgType) {
        JSONObject found = null;
        for (JSONObject request : got) {
            if (msgType.equals(request.optString("msgType"))) {
                found = request;
            }
        }
        return found;
    }
}
