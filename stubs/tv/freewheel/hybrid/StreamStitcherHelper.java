// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): the stream-stitching session; it reports to no ad server.
package tv.freewheel.hybrid;

import android.app.Activity;
import android.content.Context;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps what the app reports to the session, for tests. */
public class StreamStitcherHelper {
    public static final List<StreamStitcherHelper> sessions = new CopyOnWriteArrayList<>();
    public final URL url;
    public final List<String> log = new CopyOnWriteArrayList<>();
    public volatile boolean started;

    public StreamStitcherHelper(Activity activity, Context context, URL url) {
        this.url = url;
        sessions.add(this);
    }

    public void start() { started = true; }
    public void stop() { started = false; }
    public void handleProgressUpdate(long seconds) { log.add("progress " + seconds); }
    public void handleMetadata(String key, String value, long seconds) { log.add(key + " " + value + " " + seconds); }
}
