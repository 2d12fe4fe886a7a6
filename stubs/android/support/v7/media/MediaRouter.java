// Stand-in for the support library's mediarouter-v7 (28.0.0 API shape; not served): written from the calls in this project.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's routes: the default route (this device, selected at first) and the cast routes.
 * Nothing discovers devices here: publishRoute (the stand-in's own hook) adds a route, as discovery
 * would. Use on the main thread.
 */
public final class MediaRouter {

    public static final int UNSELECT_REASON_STOPPED = 2;

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {

        private final MediaRouter router;
        private final String id;
        private final String name;

        RouteInfo(MediaRouter router, String id, String name) {
            this.router = router;
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public boolean isDefault() {
            return this == this.router.defaultRoute;
        }

        public boolean isSelected() {
            return this == this.router.selectedRoute;
        }

        public void select() {
            this.router.selectRoute(this);
        }

        @Override
        public String toString() {
            return "RouteInfo[" + this.id + ", " + this.name + "]";
        }
    }

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        this.defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone");
        this.routes.add(this.defaultRoute);
        this.selectedRoute = this.defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(this.routes));
    }

    public RouteInfo getSelectedRoute() {
        return this.selectedRoute;
    }

    public void addCallback(Callback callback) {
        if (!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * Callbacks run synchronously inside this call and nothing checks the calling thread, while
     * the library dispatches them through a handler and throws when called off the main thread; a
     * route not in the list is ignored without a message.
     */
    public void selectRoute(RouteInfo route) {
        if (route == this.selectedRoute || !this.routes.contains(route)) {
            return;
        }
        RouteInfo previous = this.selectedRoute;
        this.selectedRoute = route;
        for (Callback callback : this.callbacks) {
            callback.onRouteUnselected(this, previous);
        }
        for (Callback callback : this.callbacks) {
            callback.onRouteSelected(this, route);
        }
    }

    /**
     * The reason is ignored here, while the library passes it on to the controller of the route it
     * releases.
     */
    public void unselect(int reason) {
        selectRoute(this.defaultRoute);
    }

    /** Makes a cast route available, as discovery would when a device appears on the network. */
    public RouteInfo publishRoute(String id, String name) {
        for (RouteInfo route : this.routes) {
            if (route.id.equals(id)) {
                return route;
            }
        }
        RouteInfo route = new RouteInfo(this, id, name);
        this.routes.add(route);
        for (Callback callback : this.callbacks) {
            callback.onRouteAdded(this, route);
        }
        return route;
    }
}
