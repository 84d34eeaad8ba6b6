package com.sybelia.sailwearlibrary;

/**
 * Drawables of the waypoint icons, in the order of Waypoint.WaypointIcon.
 */
public final class WaypointIconResources {
    public static final int yellowTetra = R.drawable.yellow_tetra;
    public static final int orangeTetra = R.drawable.orange_tetra;
    public static final int redBuoy = R.drawable.red_buoy;
    public static final int greenBuoy = R.drawable.green_buoy;
    public static final int whiteRedBuoy = R.drawable.white_red_buoy;
}
