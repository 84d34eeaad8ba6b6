/*
 * Two fixed integer resource ids, held as public constants.
 */
package com.sybelia.sailwearlibrary;

public final class MarkerResources {
    public static final int tetraIconRes = 2130903056;
    public static final int buoyIconRes = 2130903057;
}
