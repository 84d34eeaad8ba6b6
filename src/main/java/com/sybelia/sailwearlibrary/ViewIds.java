package com.sybelia.sailwearlibrary;

/**
 * View ids inside the target description layout (ViewResources.layoutMainRes).
 */
public final class ViewIds {
    public static final int text = R.id.text;
    public static final int image1 = R.id.image1;
    public static final int image2 = R.id.image2;
}
