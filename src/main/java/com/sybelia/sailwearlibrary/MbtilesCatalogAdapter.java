package com.sybelia.sailwearlibrary;

/**
 * The start-line image: pin, line and committee boat side by side.
 */
public final class MbtilesCatalogAdapter {
    public static final int startLineImage = R.drawable.start_line_combined;
}
