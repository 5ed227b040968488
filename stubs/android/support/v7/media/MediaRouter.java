package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's MediaRouter (not served): the routes found on the network (the
 * phone's own route first), the selected one, and callbacks on their changes.
 */
public final class MediaRouter {
    public static final int UNSELECT_REASON_STOPPED = 2;

    private static MediaRouter instance;

    private final Context context;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter(Context context) {
        this.context = context;
        selectedRoute = new RouteInfo("Phone", null);
        routes.add(selectedRoute);
    }

    /** One router per application. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new MediaRouter(app);
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return routes.get(0);
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** A device found on the network. */
    public void addRoute(RouteInfo route) {
        // The library's router has no such public method, because its routes come from route
        // providers; here callers add devices directly.
        routes.add(route);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteAdded(this, route);
        }
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteUnselected(this, old);
            callback.onRouteSelected(this, route);
        }
    }

    /** Goes back to the phone's own route. */
    public void unselect(int reason) {
        // The reason is ignored here, whereas the library rejects a reason outside its known range
        // with IllegalArgumentException.
        selectRoute(getDefaultRoute());
    }

    public static class RouteInfo {
        private final String name;
        /** The device behind the route; null for the phone's own route. */
        public final Object device;

        public RouteInfo(String name, Object device) {
            this.name = name;
            this.device = device;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return device == null;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
