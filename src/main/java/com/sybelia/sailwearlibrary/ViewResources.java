/*
 * Holds three public static final int constants, inlined at compile time; the class cannot be
 * subclassed.
 */
package com.sybelia.sailwearlibrary;

public final class ViewResources {
    public static final int targetDescLayout = 2131492983;
    public static final int layoutRowRes = 2131492996;
    public static final int layoutDetailRes = 2131492998;
}
