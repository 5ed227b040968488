// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): its logger.
package tv.freewheel.hybrid.utils;

import android.util.Log;

/**
 * Only debug, warn and verbose here; the SDK's Logger also has info and error.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) { this.tag = tag; }

    public static Logger getLogger(Object owner) { return new Logger(owner.getClass().getSimpleName()); }

    public void debug(String message) { Log.d(tag, message); }
    public void warn(String message) { Log.w(tag, message); }
    public void verbose(String message) { Log.v(tag, message); }
}
