package com.sybelia.sailwear;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwear.rte_wpt_service.DuplicateNameException;
import com.sybelia.sailwear.rte_wpt_service.NameNotFoundException;
import com.sybelia.sailwear.rte_wpt_service.ServiceBindingActivity;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.Waypoint;

import java.util.List;

/**
 * Common functions used when handling Waypoints and Routes in the user interface.  Results that
 * arrive while the service is not bound are kept and saved once the repository reports a change.
 */
public class RouteWaypointActivity extends ServiceBindingActivity {

    /**
     * While editWaypoint or editRoute is non-null, a returned result is an update keyed by the old
     * name rather than an add.
     */
    private Waypoint editWaypoint;
    /**
     * pendingWaypoint and pendingAddRoute hold results that arrived while unbound. They are
     * replayed on the next change notification. pendingAddRoute also holds edited routes from
     * request 302.
     */
    private Waypoint pendingWaypoint;
    /**
     * Map position for moving an existing mark. It is set by startChooseWaypoint and cleared by
     * save or cancel. It is kept in the saved instance state.
     */
    private LatLng pendingLatLng;
    private Route editRoute;
    private Route pendingAddRoute;

    /**
     * On a duplicate name, the rename editor returns under 303, so the renamed route is added
     * again.
     */
    private void addRouteToRepository(@NonNull final Route route) {
        try {
            getService().addRoute(route);
        } catch (DuplicateNameException e) {
            // Show the activity that allows for editing the route name.  Passing the current
            // route for modification.
            showDuplicateRouteDialog(303, route);
        }
    }

    /**
     * On a duplicate name, the rename editor returns under 301, so the renamed waypoint is added
     * again.
     */
    private void addWaypointToRepository(@NonNull final Waypoint waypoint) {
        try {
            getService().addWaypoint(waypoint);
        } catch (DuplicateNameException e) {
            // Show the activity that allows for editing the waypoint name.  Passing the current
            // waypoint for modification.
            showDuplicateWaypointDialog(301, waypoint);
        }
    }

    private void updateRoute(@NonNull final Route route) {
        try {
            // Keyed by the old name because the edited route may carry a new one. editRoute is
            // cleared only on success, so a renamed result under 302 is still an update.
            getService().updateRoute(editRoute.getName(), route);
            editRoute = null;
        } catch (DuplicateNameException e) {
            // Show the activity that allows for editing the route name.  Passing the current
            // route for modification.
            showDuplicateRouteDialog(302, route);
        } catch (NameNotFoundException e) {
            Toast.makeText(this, R.string.route_edit_fail, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * activityRequest is the code used if renaming is needed: 300 for an edit, 304 for a moved
     * mark.
     */
    private void saveWaypoint(@NonNull final Waypoint waypoint, final int activityRequest) {
        try {
            // With no edit in progress, as when moving a chosen mark, replaceWaypoint is used.
            if (editWaypoint != null)
                getService().updateWaypoint(editWaypoint.getName(), waypoint);
            else
                getService().replaceWaypoint(waypoint);
        } catch (DuplicateNameException e) {
            // Show the activity that allows for editing the waypoint name.  Passing the current
            // waypoint for modification.
            showDuplicateWaypointDialog(activityRequest, waypoint);
            // Both stay set, so the renamed result under 300 or 304 is still the same edit or move.
            return;
        } catch (NameNotFoundException e) {
            Toast.makeText(this, R.string.wpt_edit_fail, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Otherwise both are cleared, so a later result under 300 or 304 goes through
        // replaceWaypoint.
        editWaypoint = null;
        pendingLatLng = null;
    }

    private void showDuplicateRouteDialog(final int requestCode, @NonNull final Route route) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.duplicate_rte_title);
        String msg = getString(R.string.duplicate_alert_new_name_msg, route.getName());
        builder.setMessage(msg);
        // OK reopens the editor prefilled with the rejected item. Its result returns under
        // requestCode to the same branch of onActivityResult.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), AddRouteActivity.class);
                intent.putExtra("Route", route);
                startActivityForResult(intent, requestCode);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    private void showDuplicateWaypointDialog(final int requestCode, @NonNull final Waypoint waypoint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.duplicate_wpt_title);
        String msg = getString(R.string.duplicate_alert_new_name_msg, waypoint.getName());
        builder.setMessage(msg);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), AddWaypointActivity.class);
                intent.putExtra("Waypoint", waypoint);
                startActivityForResult(intent, requestCode);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    private void showUpdateMarkDialog(@NonNull final Waypoint waypoint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.update_mark_title);
        String msg = getString(R.string.update_mark_msg, waypoint.getName());
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pendingLatLng = null;
            }
        });
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // pendingLatLng is non-null here only if neither cancel nor a finished
                // saveWaypoint has run since startChooseWaypoint.
                waypoint.setLatitude(pendingLatLng.latitude);
                waypoint.setLongitude(pendingLatLng.longitude);
                // 304 means a duplicate name reopens the editor under the choose code, whose
                // result returns to this dialog.
                saveWaypoint(waypoint, 304);
            }
        });
        builder.show();
    }

    /**
     * Starts the activity used for adding a new route with no predefined values.
     */
    protected void startAddRoute() {
        // Request codes: 300 edit waypoint, 301 add waypoint, 302 edit route, 303 add route, 304
        // choose mark to move.
        startActivityForResult(new Intent(this, AddRouteActivity.class), 303);
    }

    /**
     * Starts the activity used for adding a new waypoint with no predefined values.
     */
    protected void startAddWaypoint() {
        startActivityForResult(new Intent(this, AddWaypointActivity.class), 301);
    }

    /**
     * Starts the activity used for adding a new waypoint using the given LatLng as predefined value.
     */
    protected void startAddWaypointAt(@NonNull LatLng latLng) {
        Intent intent = new Intent(this, AddWaypointActivity.class);
        intent.putExtra("Latlng", latLng);
        startActivityForResult(intent, 301);
    }

    /**
     * Starts the activity used for editing a route using the given Route item as a predefined value.
     */
    protected void startEditRoute(@NonNull Route route) {
        // Set before launching so the 302 result is an update keyed by this route's name.
        editRoute = route;
        Intent intent = new Intent(getApplicationContext(), AddRouteActivity.class);
        intent.putExtra("Route", editRoute);
        startActivityForResult(intent, 302);
    }

    /**
     * Starts the activity used for editing a waypoint using the given Waypoint item as a predefined value.
     */
    protected void startEditWaypoint(@NonNull Waypoint waypoint) {
        editWaypoint = waypoint;
        Intent intent = new Intent(getApplicationContext(), AddWaypointActivity.class);
        intent.putExtra("Waypoint", editWaypoint);
        startActivityForResult(intent, 300);
    }

    @Override
    public void onRoutesChanged(List<Route> updated) {
        // Cleared before the retry so the same result is replayed only once.
        if (pendingAddRoute != null) {
            Route route = pendingAddRoute;
            pendingAddRoute = null;

            // editRoute still set means the pending route came from the 302 edit path.
            if (editRoute != null)
                updateRoute(route);
            else
                // Re-try the add that was deferred while the service was not bound.
                addRouteToRepository(route);
        }
    }

    @Override
    public void onWaypointsChanged(List<Waypoint> updated) {
        if (pendingWaypoint != null) {
            Waypoint waypoint = pendingWaypoint;
            pendingWaypoint = null;

            // Order matters: an edit wins over a move, and a move wins over an add.
            if (editWaypoint != null)
                saveWaypoint(waypoint, 300);
            else if (pendingLatLng != null)
                // Let the user confirm moving the chosen mark.
                showUpdateMarkDialog(waypoint);
            else
                // Re-try the add that was deferred while the service was not bound.
                addWaypointToRepository(waypoint);
        }
    }

    protected void startChooseWaypoint(@NonNull LatLng latLng) {
        // Save this location so that we know to replace the location of the selected waypoint.
        pendingLatLng = latLng;

        // Don't show the add button because we already have a waypoint that we want to move.
        Intent intent = new Intent(this, ChooseWaypointActivity.class);
        intent.putExtra("NoFab", 0);
        startActivityForResult(intent, 304);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 301:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Waypoint waypoint = extras.getParcelable("Waypoint");
                        if (isBound())
                            addWaypointToRepository(waypoint);
                        else
                            pendingWaypoint = waypoint;
                    }
                }
                break;

            case 303:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Route route = extras.getParcelable("Route");
                        if (isBound())
                            addRouteToRepository(route);
                        else
                            pendingAddRoute = route;
                    }
                }
                break;

            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Waypoint waypoint = extras.getParcelable("Waypoint");
                        if (isBound())
                            saveWaypoint(waypoint, requestCode);
                        else
                            pendingWaypoint = waypoint;
                    }
                } else
                    editWaypoint = null;
                break;

            case 302:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Route route = extras.getParcelable("Route");
                        if (isBound())
                            updateRoute(route);
                        else
                            pendingAddRoute = route;
                    }
                } else
                    editRoute = null;
                break;

            case 304:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Waypoint waypoint = extras.getParcelable("Waypoint");
                        if (isBound())
                            showUpdateMarkDialog(waypoint);
                        else
                            pendingWaypoint = waypoint;
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the fields saved in onSaveInstanceState; the keys must match those there.
        if (savedInstanceState != null) {
            editWaypoint = savedInstanceState.getParcelable("mEditWaypoint");
            pendingWaypoint = savedInstanceState.getParcelable("mWptToAdd");
            editRoute = savedInstanceState.getParcelable("mEditRoute");
            pendingAddRoute = savedInstanceState.getParcelable("mRouteToAdd");
            pendingLatLng = savedInstanceState.getParcelable("mPendingLatLng");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("mEditWaypoint", editWaypoint);
        outState.putParcelable("mWptToAdd", pendingWaypoint);
        outState.putParcelable("mEditRoute", editRoute);
        outState.putParcelable("mRouteToAdd", pendingAddRoute);
        outState.putParcelable("mPendingLatLng", pendingLatLng);
        super.onSaveInstanceState(outState);
    }
}
