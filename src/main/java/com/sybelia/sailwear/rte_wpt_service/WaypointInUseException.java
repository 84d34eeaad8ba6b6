/*
 * Checked exception that removeWaypoint throws while a route still references the waypoint.
 */
package com.sybelia.sailwear.rte_wpt_service;

public class WaypointInUseException extends Exception {

    public WaypointInUseException(String message) {
        super(message);
    }

}
