/*
 * Keeps the route and waypoint lists in memory for clients bound in the same process. It loads
 * both lists from storage on the first bind with a background task, then pushes the live lists to
 * registered listeners after the load and after each change. Names act as keys: adds reject a name
 * already present, updates move the item to the front, and a waypoint update rewrites every route
 * entry that used the old name. Each mutation sets a dirty flag, and onUnbind drops all listeners
 * and saves only the dirty lists. The lists stay null until the load task posts its result, so
 * list operations expect the load to have finished.
 */
package com.sybelia.sailwear.rte_wpt_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwear.R;
import com.sybelia.sailwearlibrary.GpxFile;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.Waypoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RouteAndWaypointService extends Service {

    /**
     * Receives the service's own waypoint list on registration once loaded, at the end of the
     * initial load, and after every waypoint change.
     */
    public interface WaypointListener {
        void onWaypointsChanged(List<Waypoint> waypoints);
    }

    public interface RouteListener {
        void onRoutesChanged(List<Route> routes);
    }

    /**
     * Handed to every client by onBind; clients cast it to LocalBinder to reach this instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Reads both stores off the main thread; onPostExecute then assigns the lists and notifies
     * listeners on the main thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, List<Route>> {
        private Service service;
        /**
         * Second result of doInBackground, kept in a field because the task returns only the
         * routes.
         */
        List<Waypoint> loadedWaypoints;

        public LoadDataTask(Service service) {
            this.service = service;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected List<Route> doInBackground(Void... voids) {
            List<Route> loadedRoutes =  RouteStorage.loadRoutes(service);
            loadedWaypoints = WaypointStorage.loadWaypoints(service);
            return loadedRoutes;
        }

        @Override
        protected void onPostExecute(List<Route> loadedRoutes) {
            // A null load result becomes an empty list, so later operations have a list and onBind
            // does not start another load.
            if (loadedRoutes != null)
                routes = loadedRoutes;
            else
                routes = new ArrayList<>();

            if (loadedWaypoints != null)
                waypoints = loadedWaypoints;
            else
                waypoints = new ArrayList<>();

            // Listeners added before the load finished got no immediate callback, so this is their
            // first delivery.
            notifyRouteListeners();
            notifyWaypointListeners();
        }
    }

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    LoadDataTask task;
    List<Route> routes;
    List<Waypoint> waypoints;
    private List<WaypointListener> waypointListeners = new ArrayList<>();
    private List<RouteListener> routeListeners = new ArrayList<>();
    /**
     * Dirty flags set by each mutation and cleared in onUnbind once a save is started; a false
     * flag skips that list's save.
     */
    boolean routesChanged = false;
    boolean waypointsChanged = false;

    /**
     * Returns true only when the GPX write and the close both succeed. On failure the writer is
     * closed again, which also closes the passed stream, and the exception is recorded rather than
     * thrown.
     */
    public static boolean writeWaypoints(FileOutputStream stream, List<Waypoint> waypoints) {
        boolean success = false;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(stream));
            GpxFile.writeWaypoints(writer, waypoints);
            // Closing flushes the buffered text, so success is set only after everything has
            // reached the stream.
            writer.close();
            success = true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                }
            }
        }
        return success;
    }

    /**
     * Same pattern as writeWaypoints, for route GPX.
     */
    public static boolean writeRoutes(FileOutputStream stream, List<Route> routes) {
        boolean success = false;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(stream));
            GpxFile.writeRoutes(writer, routes);
            writer.close();
            success = true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                }
            }
        }
        return success;
    }

    /**
     * New and updated routes go to index 0, so the latest edit appears first even in a sorted
     * list; the sort order is not reapplied.
     */
    private void insertRoute(Route route) {
        routes.add(0, route);
        routesChanged = true;
        notifyRouteListeners();
    }

    /**
     * Listeners see the new waypoint list before route entries are rewritten. For a plain add,
     * oldName is the new name, so existing route entries with that name are refreshed.
     */
    private void insertWaypoint(Waypoint waypoint, String oldName) {
        waypoints.add(0, waypoint);
        waypointsChanged = true;
        notifyWaypointListeners();
        replaceWaypointInRoutes(waypoint, oldName);
    }

    /**
     * Each entry whose name equals oldName is rebuilt from the new waypoint at the same index,
     * keeping its rounding. With a route [A, B, A] and oldName A, both A positions change and B
     * stays. Route listeners are notified once, and only if some entry matched.
     */
    private void replaceWaypointInRoutes(Waypoint waypoint, String oldName) {
        boolean foundIt = false;
        for (Route route : routes) {
            List<RouteWaypoint> routeWaypoints = route.getWaypoints();
            for (int i = 0; i < routeWaypoints.size(); i++) {
                RouteWaypoint routeWaypoint = routeWaypoints.get(i);
                if (oldName.equals(routeWaypoint.getName())) {
                    RouteWaypoint.Rounding rounding = routeWaypoint.getRounding();
                    // Removing and then adding at i keeps the size and order, so the loop index
                    // stays valid.
                    routeWaypoints.remove(i);
                    routeWaypoints.add(i, new RouteWaypoint(waypoint, rounding));
                    foundIt = true;
                }
            }
        }
        if (foundIt) {
            routesChanged = true;
            notifyRouteListeners();
        }
    }

    /**
     * Deletes everything inside the directory, depth first, but not the directory itself. When
     * listFiles returns null, as for a non-directory, nothing happens.
     */
    private static void deleteRecursively(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    deleteRecursively(child);
                child.delete();
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent with the GPX MIME type from resources and grants the receiver
     * read access to the URI, which it needs to open a content URI it does not own.
     */
    public static Intent createUriShareIntent(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(context.getString(R.string.gpx_mime_type));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return(intent);
    }

    /**
     * FileProvider turns the file into a content URI. The file must lie under a path configured
     * for this authority, or getUriForFile throws IllegalArgumentException.
     */
    public static Intent createFileShareIntent(Context context, File file) {
        Uri shareContentURI = FileProvider.getUriForFile(context,
                context.getString(R.string.gpx_provider_authority),file);
        return createUriShareIntent(context, shareContentURI);
    }

    /**
     * Returns the share subfolder of the cache directory, creating it when absent and emptying it
     * when present, so each share starts with only the file about to be written.
     */
    public static File getShareDirectory(File cacheDirectory) {
        File shareDirectory = new File(cacheDirectory, "share");
        if (!shareDirectory.exists())
            shareDirectory.mkdir();
        else
            deleteRecursively(shareDirectory);
        return shareDirectory;
    }

    private int findRouteIndex(Route route) {
        return findRouteIndexByName(route.getName());
    }

    private int findWaypointIndex(Waypoint waypoint) {
        return findWaypointIndexByName(waypoint.getName());
    }

    /**
     * Linear search returning the first index whose name equals name exactly, or -1. The add and
     * update methods use it as their name-uniqueness test.
     */
    private int findRouteIndexByName(String name) {
        int index = - 1;
        for (int i = 0; i < routes.size(); i++) {
            Route routeTest = routes.get(i);
            if (routeTest.getName().equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int findWaypointIndexByName(String name) {
        int index = - 1;
        for (int i = 0; i < waypoints.size(); i++) {
            Waypoint waypointTest = waypoints.get(i);
            if (waypointTest.getName().equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Each listener gets the service's own list object.
     */
    private void notifyRouteListeners() {
        for (RouteListener listener : routeListeners)
            listener.onRoutesChanged(routes);
    }

    private void notifyWaypointListeners() {
        for (WaypointListener listener : waypointListeners)
            listener.onWaypointsChanged(waypoints);
    }

    /**
     * Binder for clients in the same process; getService hands out this service instance directly.
     */
    public class LocalBinder extends Binder {
        public RouteAndWaypointService getService() {
            return RouteAndWaypointService.this;
        }
    }

    /**
     * The duplicate check runs only when the name changes, because an unchanged name would find
     * the route itself. Example: renaming R1 to R2 while R2 exists throws DuplicateNameException.
     * Keeping the name R1 removes the old entry and reinserts the new one at the front.
     */
    public void updateRoute(String oldName, Route route) throws DuplicateNameException, NameNotFoundException {
        int oldIndex = findRouteIndex(route);
        if (!oldName.equals(route.getName()) &&  oldIndex >= 0)
            throw new DuplicateNameException("Duplicate Route Name");
        // The second lookup finds the entry to replace by its old name; a missing name throws
        // before anything changes.
        oldIndex = findRouteIndexByName(oldName);
        if(oldIndex < 0)
            throw new NameNotFoundException("Route to Replace Not In List");
        routes.remove(oldIndex);
        insertRoute(route);
    }

    /**
     * Uses the same name rules as updateRoute. Routes that refer to oldName are then rewritten to
     * the new waypoint.
     */
    public void updateWaypoint(String oldName, Waypoint waypoint) throws DuplicateNameException, NameNotFoundException {
        // This first lookup uses the new name and serves only to detect a clash with another
        // waypoint.
        int oldIndex = findWaypointIndex(waypoint);
        if (!oldName.equals(waypoint.getName()) && oldIndex >= 0)
            throw new DuplicateNameException("Duplicate Waypoint Name");
        oldIndex = findWaypointIndexByName(oldName);
        if (oldIndex < 0)
            throw new NameNotFoundException("Waypoint to Replace Not In List");
        // Removal comes first so the list never holds both versions; insertWaypoint then rewrites
        // route entries named oldName.
        waypoints.remove(oldIndex);
        insertWaypoint(waypoint, oldName);
    }

    /**
     * The route's own name is passed as the old name, so the duplicate check never fires and only
     * NameNotFoundException can occur.
     */
    public void replaceRoute(Route route) throws DuplicateNameException, NameNotFoundException {
        updateRoute(route.getName(), route);
    }

    public void replaceWaypoint(Waypoint waypoint) throws DuplicateNameException, NameNotFoundException {
        updateWaypoint(waypoint.getName(), waypoint);
    }

    /**
     * Sorts the live list in place and marks it dirty, so the new order is saved at unbind and
     * holds until the next insert at the front.
     */
    public void sortRoutes(Comparator<Route> compare) {
        Collections.sort(routes, compare);
        routesChanged = true;
        notifyRouteListeners();
    }

    public void sortWaypoints(Comparator<Waypoint> compare) {
        Collections.sort(waypoints, compare);
        waypointsChanged = true;
        notifyWaypointListeners();
    }

    /**
     * Matches through Route.equals via List.remove, not by name like the update methods.
     */
    public void removeRoute(Route route) throws NameNotFoundException {
        if (routes.remove(route)) {
            routesChanged = true;
            notifyRouteListeners();
        } else
            throw new NameNotFoundException("Route Not Found");
    }

    public void removeRouteListener(RouteListener listener) {
        if (routeListeners.contains(listener))
            routeListeners.remove(listener);
    }

    public void removeWaypointListener(WaypointListener listener) {
        if (waypointListeners.contains(listener))
            waypointListeners.remove(listener);
    }

    /**
     * The route check comes first, so a waypoint still used by a route throws
     * WaypointInUseException even if it is not in the list. Otherwise removal matches with
     * Waypoint.equals.
     */
    public void removeWaypoint(Waypoint waypoint) throws WaypointInUseException, NameNotFoundException {
        if (findRoutesUsingWaypoint(waypoint.getName()).size() > 0)
            throw new WaypointInUseException("Waypoint used in Route(s)");
        if (waypoints.remove(waypoint)) {
            waypointsChanged = true;
            notifyWaypointListeners();
        } else
            throw new NameNotFoundException("Waypoint Not Found");
    }

    public void addRoute(Route route) throws DuplicateNameException {
        if (findRouteIndex(route) >= 0)
            throw new DuplicateNameException("Duplicate Route Name");
        insertRoute(route);
    }

    public void addWaypoint(Waypoint waypoint) throws DuplicateNameException {
        if (findWaypointIndex(waypoint) >= 0)
            throw new DuplicateNameException("Duplicate Waypoint Name");
        // Passing the waypoint's own name makes route entries that already use this name take its
        // data.
        insertWaypoint(waypoint, waypoint.getName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Loads only while a list is still null; after a load both lists exist and later binds
        // reuse them. The binder returns before the load ends, so clients get the data through
        // listener callbacks.
        if (routes == null || waypoints == null) {
            task = new LoadDataTask(this);
            task.execute();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so the lists stay unset and no listener is
        // called.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
            task.cancel(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // clear all listeners
        routeListeners.clear();
        waypointListeners.clear();
        // if the waypoints or routes have changed, save them.
        if (waypointsChanged) {
            // saveWaypoints returns at once and writes on its own thread, so the flag is cleared
            // before the file is written.
            WaypointStorage.saveWaypoints(this, waypoints);
            waypointsChanged = false;
        }
        if (routesChanged) {
            RouteStorage.saveRoutes(this, routes);
            routesChanged = false;
        }
        return super.onUnbind(intent);
    }

    /**
     * Writes the routes to one GPX file in the share folder. The file is named after the route
     * when there is exactly one and after a resource string otherwise. It returns null when the
     * file cannot be opened or written. Example: a single route named Harbour gives
     * share/Harbour.gpx.
     */
    public Intent createRouteShareIntent(List<Route> routes) {
        Intent routeShareIntent = null;
        String filename = routes.size() == 1 ? routes.get(0).getName() : getString(R.string.rte_share_file_name);
        // getShareDirectory empties the folder first, so any earlier share file is gone.
        File file = new File(getShareDirectory(getCacheDir()), filename + ".gpx");
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
            if (writeRoutes(stream, routes))
                routeShareIntent = createFileShareIntent(this, file);
        } catch (FileNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return routeShareIntent;
    }

    /**
     * Waypoint version of createRouteShareIntent, with the same file naming and a null result on
     * failure.
     */
    public Intent createWaypointShareIntent(List<Waypoint> waypoints) {
        Intent waypointShareIntent = null;
        String filename = waypoints.size() == 1 ? waypoints.get(0).getName() : getString(R.string.wpt_share_file_name);
        File file = new File(getShareDirectory(getCacheDir()), filename + ".gpx");
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
            if (writeWaypoints(stream, waypoints))
                waypointShareIntent = createFileShareIntent(this, file);
        } catch (FileNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return waypointShareIntent;
    }

    /**
     * Collects each route that has at least one entry with this exact name; the break stops
     * scanning a route after its first hit.
     */
    public Set<Route> findRoutesUsingWaypoint(String name) {
        Set<Route> routeSet = new HashSet<>();
        for (Route r : routes) {
            for (RouteWaypoint rw : r.getWaypoints()) {
                if (name.equals(rw.getName())) {
                    routeSet.add(r);
                    break;
                }
            }
        }
        return routeSet;
    }

    public void addRouteListener(RouteListener listener) {
        // Null and already registered listeners are ignored. A new listener is called at once with
        // the current routes if they are loaded, and otherwise first at the end of the load.
        if (listener != null && !routeListeners.contains(listener)) {
            routeListeners.add(listener);
            if (routes != null)
                listener.onRoutesChanged(routes);
        }
    }

    public void addWaypointListener(WaypointListener listener) {
        if (listener != null && !waypointListeners.contains(listener)) {
            waypointListeners.add(listener);
            if (waypoints != null)
                listener.onWaypointsChanged(waypoints);
        }
    }

    /**
     * Compares a route waypoint with a local waypoint of the same name.
     *
     * @param localWaypoint the waypoint from the local list.
     * @param routeWaypoint the route waypoint to test.
     * @return true if both have the same name, differ, and lie more than 4 apart. If they
     * differ but lie closer, the route waypoint takes the local icon and position instead.
     */
    private boolean syncRouteWaypoint(Waypoint localWaypoint, RouteWaypoint routeWaypoint) {
        // only a local waypoint with the same name but different data is considered
        if (localWaypoint.getName().equals(routeWaypoint.getName()) && !localWaypoint.equals(routeWaypoint)) {
            // if the distance is more than 4, return true
            if (localWaypoint.distanceBetween(routeWaypoint) > 4)
                return true;
            else {
                // Within the threshold the route entry itself takes the local icon and position,
                // and the method still returns false.
                routeWaypoint.setIcon(localWaypoint.getIcon());
                routeWaypoint.setLatitude(localWaypoint.getLatitude());
                routeWaypoint.setLongitude(localWaypoint.getLongitude());
            }
        }
        return false;
    }

    /**
     * Checks the entry against the local waypoints in list order and returns true at the first
     * same-named waypoint that differs and lies more than 4 away. Closer differing waypoints
     * correct the entry in place along the way, and false means none was far.
     */
    public boolean syncWithWaypoints(RouteWaypoint waypoint) {
        // check each locally loaded waypoint to see if we need to sync this one
        for (Waypoint localWaypoint : waypoints) {
            if (syncRouteWaypoint(localWaypoint, waypoint))
                return true;
        }
        return false;
    }


}
