package standin;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a TV on the network running the app's Cast receiver app (the receiver is not
 * rebuilt): once started, the media router finds the TV, and its receiver app answers each request
 * on the protocol namespace as the protocol says, from its properties.
 */
public class CastReceiverStandIn implements Cast.MessageReceivedCallback {
    public final CastDevice device = new CastDevice("Living Room TV");
    /** The requests the receiver app got, in order. */
    public final List<JSONObject> got = new ArrayList<>();
    /** Property values (JSON text) by name, as getProperty answers them. */
    public final Map<String, String> properties = new HashMap<>();
    private Context context;
    private String namespace;

    /** Joins the network: the app's media router finds the TV, whose receiver app has this id. */
    public void start(Context context, String receiverApplicationId, String namespace) {
        this.context = context.getApplicationContext();
        this.namespace = namespace;
        device.apps.put(receiverApplicationId, this);
        MediaRouter.getInstance(context).addRoute(new MediaRouter.RouteInfo(device.friendlyName, device));
    }

    @Override
    public void onMessageReceived(CastDevice device, String namespace, String message) {
        try {
            JSONObject request = new JSONObject(message);
            got.add(request);
            String type = request.getString("msgType");
            switch (type) {
                case "getProperty":
                    String name = request.getString("propertyName");
                    send("{\"msgType\":\"propertyValue\",\"propertyName\":\"" + name + "\",\"value\":" + properties.get(name) + "}");
                    break;
                case "devKit":
                    send("{\"msgType\":\"receiverResponse\",\"respondToMsgType\":\"devKit\",\"responseStatus\":true,\"configurables\":"
                            + request.get("configurables") + "}");
                    break;
                case "setProperty":
                case "favorite":
                    break;
                default:
                    send("{\"msgType\":\"receiverResponse\",\"respondToMsgType\":\"" + type + "\",\"responseStatus\":true}");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A message from the receiver app to the sender of the current session. */
    public void send(String message) {
        CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession().receive(namespace, message);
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
