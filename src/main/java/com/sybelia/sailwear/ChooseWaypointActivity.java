/*
 * Shows the stored waypoints (marks) in a WaypointRouteListActivity list and offers add, edit,
 * delete, share, natural-order sort, a map view, GPX import and GPX export. onWaypointsChanged
 * rebuilds waypointAdapter from the waypoints it is given, and the menu and export code read
 * waypoints back from it. Deletion first asks the service for routes that use the waypoint's name:
 * if any exist, the user is only told which routes they are; otherwise a confirmation deletes the
 * waypoint. An export started with startExportGpx ends in saveGpxToUri, which writes either
 * pendingWaypoint alone or every listed waypoint; pendingWaypoint is kept in the saved instance
 * state across recreation.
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
import com.sybelia.sailwear.rte_wpt_service.WaypointInUseException;
import com.sybelia.sailwearlibrary.NaturalOrderComparator;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.Waypoint;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ChooseWaypointActivity extends WaypointRouteListActivity {

    /**
     * Replaced on every onWaypointsChanged. getAllWaypoints reads from it.
     */
    private FilterableWaypointAdapter waypointAdapter;
    /**
     * Set by the per-row export, cleared by the menu export and by exportWaypointsTo. Null means
     * export every listed waypoint.
     */
    private Waypoint pendingWaypoint;
    private FirebaseAnalytics analytics;

    @Override
    public void onWaypointsChanged(List<Waypoint> waypoints) {
        waypointAdapter = new FilterableWaypointAdapter(this, waypoints);
        setListAdapter(waypointAdapter);
        super.onWaypointsChanged(waypoints);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        if (savedInstanceState != null) {
            // Restores a single-waypoint export that was still waiting when the activity was
            // recreated.
            pendingWaypoint = savedInstanceState.getParcelable("mSaveWaypoint");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wpt_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFabClick(View v) {
        startAddWaypoint();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                // Opens ChooseWaypointMapActivity, which shows the waypoints on a map.
                startActivity(new Intent(this, ChooseWaypointMapActivity.class));
                return true;
            case R.id.export_file:
                // The menu exports everything, whatever a cancelled single export left behind.
                pendingWaypoint = null;
                startExportGpx(getString(R.string.wpt_share_file_name));
                return true;
            case R.id.import_file:
                startImportGpx();
                return true;
            case R.id.share_file:
                // Shares every waypoint currently listed.
                shareWaypoints(getAllWaypoints());
                return true;
            case R.id.sort:
                // The service sorts waypoints by name with NaturalOrderComparator. The first row
                // is selected afterward.
                getService().sortWaypoints(new Comparator<Waypoint>() {
                    @Override
                    public int compare(Waypoint o1, Waypoint o2) {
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
        // Stored under the same "mSaveWaypoint" key that onCreate reads back.
        outState.putParcelable("mSaveWaypoint", pendingWaypoint);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void saveGpxToUri(Uri uri) {
        exportWaypointsTo(uri);
    }

    /**
     * Returns true and finishes the action mode for the edit, export, share and delete items, and
     * returns false for any other item.
     */
    @Override
    public boolean onItemAction(ActionMode mode, MenuItem item, Object selectedItem,
                                final int position) {
        final Waypoint waypoint = (Waypoint) selectedItem;
        AlertDialog.Builder delDialog;
        switch (item.getItemId()) {
            case R.id.menu_edit:
                startEditWaypoint(waypoint);
                mode.finish();
                return true;
            case R.id.menu_export:
                // Remembers the waypoint so exportWaypointsTo writes only that waypoint. Its name
                // is passed as the suggested file name.
                pendingWaypoint = waypoint;
                startExportGpx(waypoint.getName());
                mode.finish();
                return true;
            case R.id.menu_share:
                // A one-element list lets single-waypoint sharing reuse shareWaypoints.
                List<Waypoint> selectedWaypoints = new ArrayList<Waypoint>(1);
                selectedWaypoints.add(waypoint);
                shareWaypoints(selectedWaypoints);

                mode.finish();
                return true;
            case R.id.menu_delete:
                final String selectedWptName = waypoint.getName();
                // Routes are looked up by waypoint name. If any route uses the waypoint, the
                // dialog only lists those routes and offers OK, and nothing is deleted.
                Set<Route> routes = getService().findRoutesUsingWaypoint(selectedWptName);
                if (routes.size() > 0) {
                    delDialog = new AlertDialog.Builder(this);
                    delDialog.setTitle(R.string.delete_wpt_title);
                    delDialog.setMessage(getString(R.string.delete_wpt_used_msg,
                            selectedWptName, joinRouteNames(routes)));
                    delDialog.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }
                    );
                    delDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    delDialog.show();
                } else {
                    delDialog = new AlertDialog.Builder(this);
                    delDialog.setTitle(R.string.delete_wpt_title);
                    delDialog.setMessage(getString(R.string.delete_item_msg, selectedWptName));
                    delDialog.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    try {
                                        // Removes the waypoint object itself, not the adapter item
                                        // at a position. The service can still refuse with
                                        // WaypointInUseException or NameNotFoundException, and
                                        // either one leads to the failure toast.
                                        getService().removeWaypoint(waypoint);
                                        // Moves the selection to the row above: deleting row 3
                                        // selects row 2, and deleting row 0 keeps row 0 selected.
                                        selectPosition(position == 0 ? 0 : position - 1);
                                        if(SailwearApp.isReady()) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("content_type", "Mark");
                                            bundle.putString("item_id", "delete-mark");
                                            bundle.putString("item_name", "Mark Delete");
                                            analytics.logEvent("select_content", bundle);
                                        }
                                    } catch (WaypointInUseException |
                                            NameNotFoundException e) {
                                        Toast.makeText(ChooseWaypointActivity.this,
                                                R.string.delete_fail_msg,
                                                Toast.LENGTH_SHORT).show();
                                        FirebaseCrashlytics.getInstance().
                                                recordException(e);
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
                }

                // The action mode ends as soon as either dialog is shown, before the user answers.
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onListItemSelected(Object item) {
        // Non-null only when the activity was started for a result. The chosen waypoint is then
        // returned as the "Waypoint" extra.
        if (getCallingActivity() != null) {
            // Called from another Activity using startActivityForResult()
            Waypoint selected = (Waypoint) item;
            Intent data = new Intent();
            data.putExtra("Waypoint", selected);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            startEditWaypoint((Waypoint) item);
        }
    }

    /**
     * Joins route names with ", " and cuts the trailing separator. For example, routes A and B
     * give "A, B, " and then "A, B". The set must not be empty, otherwise substring gets an end
     * index of -2. The only caller checks routes.size() > 0 first. The name order follows the
     * set's iteration order.
     */
    private String joinRouteNames(Set<Route> routes) {
        String routeNames = "";
        for (Route route : routes) {
            routeNames += route.getName() + ", ";
        }
        routeNames = routeNames.substring(0, routeNames.length() - 2);
        return routeNames;
    }

    /**
     * Writes GPX to the given uri and reports the outcome in a toast. Failures to open or write
     * the uri are caught, shown as a failed export and recorded in Crashlytics.
     */
    private void exportWaypointsTo(Uri uri) {
        try {
            // Mode "w" opens the uri for writing. If it cannot be opened, FileNotFoundException
            // sends control to the first catch.
            ParcelFileDescriptor pFileDescriptor = getContentResolver()
                    .openFileDescriptor(uri, "w");
            FileOutputStream outstream =
                    new FileOutputStream(pFileDescriptor.getFileDescriptor());

            List<Waypoint> waypoints;
            // A single-waypoint export uses pendingWaypoint once, so the next export falls back to
            // all waypoints.
            if (pendingWaypoint != null) {
                waypoints = new ArrayList<Waypoint>();
                waypoints.add(pendingWaypoint);
                pendingWaypoint = null;
            } else {
                waypoints = getAllWaypoints();
            }
            // With no waypoints, nothing is written and the failure toast is shown.
            if (waypoints.size() > 0) {
                if (RouteAndWaypointService.writeWaypoints(outstream, waypoints)) {
                    showExportToast(true);
                    if (SailwearApp.isReady()) {
                        // The event is logged as a list only when more than one waypoint was
                        // written.
                        logShareEvent("Save", waypoints.size() > 1);
                    }
                } else {
                    showExportToast(false);
                    pendingWaypoint = null;
                }
            } else {
                showExportToast(false);
                pendingWaypoint = null;
            }
            // The streams are closed after writing, on the path that does not throw.
            outstream.close();
            pFileDescriptor.close();
        } catch (FileNotFoundException e) {
            showExportToast(false);
            FirebaseCrashlytics.getInstance().
                    recordException(e);
        } catch (IOException e) {
            showExportToast(false);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void shareWaypoints(List<Waypoint> waypoints) {
        // Wraps the service's share intent in a chooser so the user picks the target app.
        startActivity(Intent.createChooser(
                getService().createWaypointShareIntent(waypoints),
                getString(R.string.menu_share_chooser_title)));
        if(SailwearApp.isReady()) {
            logShareEvent("Share", waypoints.size() > 1);
        }
    }

    private void showExportToast(boolean success) {
        Toast.makeText(this,
                success ? R.string.wpt_export_toast : R.string.wpt_export_toast_fail,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * The method passed in ("Save" or "Share") is sent as the METHOD param, and isList picks
     * "WaypointList" or "Waypoint" as the content_type.
     */
    protected void logShareEvent(String method, boolean isList) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "export-wpt");
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        if (isList) {
            bundle.putString("content_type", "WaypointList");
        } else {
            bundle.putString("content_type", "Waypoint");
        }
        analytics.logEvent("share", bundle);
    }


    private List<Waypoint> getAllWaypoints() {
        // Copies the adapter's waypoints in display order into a new list.
        List<Waypoint> allWaypoints = new ArrayList<Waypoint>();
        for (int i = 0; i < waypointAdapter.getCount(); i++) allWaypoints
                .add(waypointAdapter.getItem(i));
        return allWaypoints;
    }
}
