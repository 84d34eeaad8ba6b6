/*
 * Base activity that binds to RouteAndWaypointService from onStart to onStop and registers itself
 * as both waypoint and route listener, so subclasses only implement the two callbacks. service and
 * bound are valid from connection until onStop.
 */
package com.sybelia.sailwear.rte_wpt_service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ServiceBindingActivity extends AppCompatActivity implements
        RouteAndWaypointService.WaypointListener,
        RouteAndWaypointService.RouteListener {

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service runs in this process and returns a LocalBinder.
            RouteAndWaypointService.LocalBinder binder = (RouteAndWaypointService.LocalBinder) service;
            ServiceBindingActivity.this.service = binder.getService();
            // Registration delivers the current lists at once if the service has already loaded
            // them.
            ServiceBindingActivity.this.service.addWaypointListener(ServiceBindingActivity.this);
            ServiceBindingActivity.this.service.addRouteListener(ServiceBindingActivity.this);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service.removeRouteListener(ServiceBindingActivity.this);
            service.removeWaypointListener(ServiceBindingActivity.this);
            bound = false;
        }

    };

    private boolean bound;
    private RouteAndWaypointService service;

    /**
     * Null until the first connection and still set after onStop, so callers check isBound first.
     */
    public RouteAndWaypointService getService() {
        return service;
    }

    public boolean isBound() {
        return bound;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent i = new Intent(this, RouteAndWaypointService.class);
        bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listeners are removed before unbinding, so no callbacks reach a stopped activity. The
        // binding is released even when it has not connected yet.
        if (bound) {
            service.removeRouteListener(this);
            service.removeWaypointListener(this);
            bound = false;
        }
        // When the last client unbinds, the service saves any changed lists.
        unbindService(connection);
    }

}
