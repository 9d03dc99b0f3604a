package com.mivozo.resources;

import com.mivozo.R;

/**
 * Drawable resource ids of LockscreenService's notification.
 */
public final class DrawableResources {
    public static final int smallIcon = R.drawable.ic_notification;
}
