package com.mivozo.res;

import com.mivozo.R;

/**
 * Styleable ids read by WindowInsetsLayout.
 */
public final class ResourceIds {
    public static final int[] WindowInsetsLayout = R.styleable.WindowInsetsLayout;
    public static final int WindowInsetsLayout_insetsGravity = R.styleable.WindowInsetsLayout_insetsGravity;
}
