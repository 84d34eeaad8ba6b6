/*
 * Shows the stored routes (titled as race courses when picking) in a WaypointRouteListActivity
 * list and offers add, edit, delete, share, natural-order sort, GPX import and GPX export.
 * onRoutesChanged rebuilds routeAdapter from the routes it is given, and the menu and per-row
 * actions read routes back from that adapter. An export started with startExportGpx ends in
 * saveGpxToUri, which writes either the one route held in pendingRoute or every listed route.
 * pendingRoute is stored in the saved instance state so it survives the activity being recreated
 * in between. When started for a result, tapping a route returns it instead of opening the editor.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwear.rte_wpt_service.NameNotFoundException;
import com.sybelia.sailwear.rte_wpt_service.RouteAndWaypointService;
import com.sybelia.sailwearlibrary.NaturalOrderComparator;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.SailwearApp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ChooseRouteActivity extends WaypointRouteListActivity {

    /**
     * Replaced on every onRoutesChanged. getAllRoutes and the delete confirmation read routes from
     * it.
     */
    private RouteAdapter routeAdapter;
    /**
     * Set by the per-row export, cleared by the menu export and by exportRoutesTo. Null means the
     * next export writes all listed routes.
     */
    private Route pendingRoute;
    private FirebaseAnalytics analytics;


    @Override
    public void onRoutesChanged(List<Route> routes) {
        // A new adapter is built for each new route list, so the adapter always matches the latest
        // list passed in.
        routeAdapter = new RouteAdapter(this, routes);
        setListAdapter(routeAdapter);
        super.onRoutesChanged(routes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        // When picking a route for a caller, long click is turned off through the base class and
        // the title is changed.
        if (getCallingActivity() != null) {
            setLongClickEnabled(false);
            setTitle(R.string.title_activity_choose_race_course);
        }
        if (savedInstanceState != null) {
            // Restores a single-route export that was still waiting when the activity was
            // recreated.
            pendingRoute = savedInstanceState.getParcelable("mSaveRoute");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rte_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFabClick(View v) {
        startAddRoute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.export_file:
                // The menu exports everything, whatever a cancelled single export left behind.
                pendingRoute = null;
                startExportGpx(getString(R.string.rte_share_file_name));
                return true;
            case R.id.import_file:
                startImportGpx();
                return true;
            case R.id.share_file:
                // Shares every route currently listed.
                shareRoutes(getAllRoutes());
                return true;
            case R.id.sort:
                // The service sorts the routes by name with NaturalOrderComparator. The first row
                // is selected afterward.
                getService().sortRoutes(new Comparator<Route>() {
                    @Override
                    public int compare(Route o1, Route o2) {
                        return new NaturalOrderComparator().compare(o1.getName(),
                                o2.getName());
                    }
                });
                selectPosition(0);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same "mSaveRoute" key that onCreate reads back.
        outState.putParcelable("mSaveRoute", pendingRoute);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void saveGpxToUri(Uri uri) {
        exportRoutesTo(uri);
    }

    /**
     * Returns true and finishes the action mode for the edit, export, share and delete items, and
     * returns false for any other item.
     */
    @Override
    public boolean onItemAction(ActionMode mode, MenuItem item, Object selectedItem,
                                final int position) {
        final Route selectedRoute = (Route) selectedItem;
        switch (item.getItemId()) {
            case R.id.menu_edit:
                startEditRoute(selectedRoute);
                mode.finish();
                return true;
            case R.id.menu_export:
                // Remembers the route so exportRoutesTo writes only that route. The route name is
                // passed as the suggested file name.
                pendingRoute = selectedRoute;
                startExportGpx(selectedRoute.getName());
                mode.finish();
                return true;
            case R.id.menu_share:
                // A one-element list lets single-route sharing reuse shareRoutes.
                List<Route> selectedRoutes = new ArrayList<Route>(1);

                selectedRoutes.add(selectedRoute);
                shareRoutes(selectedRoutes);

                mode.finish();
                return true;
            case R.id.menu_delete:
                AlertDialog.Builder delDialog = new AlertDialog.Builder(this);
                delDialog.setTitle(R.string.delete_rte);
                delDialog.setMessage(getString(R.string.delete_item_msg, selectedRoute.getName()));
                delDialog.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                try {
                                    // Runs after the dialog is answered, when the action mode has
                                    // already finished. It removes the adapter's item at the row
                                    // position captured from the action.
                                    getService().removeRoute(routeAdapter.getItem(position));
                                    // Moves the selection to the row above: deleting row 3 selects
                                    // row 2, and deleting row 0 keeps row 0 selected.
                                    selectPosition(position == 0 ? 0 : position - 1);
                                    if (SailwearApp.isReady()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("content_type", "Course");
                                        bundle.putString("item_id", "delete-course");
                                        bundle.putString("item_name", "Course Delete");
                                        analytics.logEvent("select_content", bundle);
                                    }
                                } catch (NameNotFoundException e) {
                                    // If the service cannot find the route by name, the user sees
                                    // a failure toast and the exception is sent to Crashlytics.
                                    Toast.makeText(ChooseRouteActivity.this,
                                            R.string.delete_fail_msg, Toast.LENGTH_SHORT).show();
                                    FirebaseCrashlytics.getInstance()
                                            .recordException(e);
                                }
                            }
                        }
                );
                delDialog.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }
                );
                delDialog.setIcon(android.R.drawable.ic_dialog_alert);
                delDialog.show();

                // The action mode ends as soon as the dialog is shown.
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onListItemSelected(Object item) {
        // Non-null only when the activity was started for a result. The chosen route is then
        // returned as the "Route" extra.
        if (getCallingActivity() != null) {
            // Called from another Activity using startActivityForResult()
            Route selected = (Route) item;
            Intent data = new Intent();
            data.putExtra("Route", selected);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            startEditRoute((Route) item);
        }
    }

    /**
     * Writes GPX to the given uri and reports the outcome in a toast. Failures to open or write
     * the uri are caught, shown as a failed export and recorded in Crashlytics.
     */
    private void exportRoutesTo(Uri uri) {

        try {
            // Mode "w" opens the uri for writing. If it cannot be opened, FileNotFoundException
            // sends control to the first catch.
            ParcelFileDescriptor pFileDescriptor = getContentResolver()
                    .openFileDescriptor(uri, "w");
            FileOutputStream outstream =
                    new FileOutputStream(pFileDescriptor.getFileDescriptor());

            List<Route> routes;
            // A single-route export uses pendingRoute once, so the next export falls back to all
            // routes.
            if (pendingRoute != null) {
                routes = new ArrayList<Route>();
                routes.add(pendingRoute);
                pendingRoute = null;
            } else {
                routes = getAllRoutes();
            }
            // With no routes, nothing is written and the failure toast is shown.
            if (routes.size() > 0) {
                if (RouteAndWaypointService.writeRoutes(outstream, routes)) {
                    showExportToast(true);
                    if (SailwearApp.isReady()) {
                        // The event is logged as a list only when more than one route was written.
                        logShareEvent("Save", routes.size() > 1);
                    }
                } else {
                    showExportToast(false);
                    pendingRoute = null;
                }
            } else {
                showExportToast(false);
                pendingRoute = null;
            }
            // The streams are closed after writing, on the path that does not throw.
            outstream.close();
            pFileDescriptor.close();
        } catch (FileNotFoundException e) {
            showExportToast(false);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            showExportToast(false);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void shareRoutes(List<Route> selectedRoutes) {
        // Wraps the service's share intent in a chooser so the user picks the target app.
        startActivity(Intent.createChooser(
                getService().createRouteShareIntent(selectedRoutes),
                getString(R.string.menu_share_chooser_title)));
        if (SailwearApp.isReady()) {
            logShareEvent("Share", selectedRoutes.size() > 1);
        }
    }

    private void showExportToast(boolean success) {
        Toast.makeText(this, success ? R.string.route_export_toast :
                R.string.route_export_toast_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * The method passed in ("Save" or "Share") is sent as the METHOD param, and isList picks
     * "RouteList" or "Route" as the content_type.
     */
    private void logShareEvent(String method, boolean isList) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "export-rte");
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        if (isList) {
            bundle.putString("content_type", "RouteList");
        } else {
            bundle.putString("content_type", "Route");
        }
        analytics.logEvent("share", bundle);

    }

    private List<Route> getAllRoutes() {
        // Copies the adapter's routes in display order into a new list.
        List<Route> allRoutes = new ArrayList<Route>();
        for (int i = 0; i < routeAdapter.getCount(); i++) allRoutes
                .add(routeAdapter.getItem(i));
        return allRoutes;
    }

}
