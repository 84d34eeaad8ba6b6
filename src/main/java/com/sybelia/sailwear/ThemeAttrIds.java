/*
 * Holds three attribute resource ids in a shared constant array.
 */
package com.sybelia.sailwear;

public final class ThemeAttrIds {

    // Attribute resource ids
    public static final int[] ATTR_IDS = new int[]{
            2130969022,
            2130969029,
            2130969223};
}
