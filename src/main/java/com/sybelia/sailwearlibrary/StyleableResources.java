package com.sybelia.sailwearlibrary;

public final class StyleableResources {
    public static final int[] attrsIconStyleable = new int[]{2130968629};
    public static final int rounding = 0;

    public static final int[] attrsTrackStyleable = new int[]{2130969036, 2130969090, 2130969091, 2130969093, 2130969212};
    public static final int bearingMode = 0;
    public static final int speedMode = 1;
    public static final int accuracyMode = 2;
    public static final int modeFlagA = 3;
    public static final int modeFlagB = 4;

    public static final int[] attrsMapStyleable = new int[]{2130969092, 2130969189};
    public static final int stateOff = 0;
    public static final int stateOn = 1;
}
