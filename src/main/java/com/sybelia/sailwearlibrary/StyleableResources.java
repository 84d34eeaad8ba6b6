/*
 * Hard-coded attribute id arrays, each followed by index constants naming a position within it;
 * for example, showIcons = 2 picks the third entry of targetDescViewAttrs.
 */
package com.sybelia.sailwearlibrary;

public final class StyleableResources {
    public static final int[] attrsIconStyleable = new int[]{2130968629};
    public static final int rounding = 0;

    public static final int[] targetDescViewAttrs = new int[]{2130969036, 2130969090, 2130969091, 2130969093, 2130969212};
    public static final int noTargetText = 0;
    public static final int showDistance = 1;
    public static final int showIcons = 2;
    public static final int showLineImages = 3;
    public static final int title = 4;

    public static final int[] attrsMapStyleable = new int[]{2130969092, 2130969189};
    public static final int stateOff = 0;
    public static final int stateOn = 1;
}
