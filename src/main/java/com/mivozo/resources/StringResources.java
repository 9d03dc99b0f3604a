package com.mivozo.resources;

import com.mivozo.R;

/**
 * String resource ids of LockscreenService's notification.
 */
public final class StringResources {
    public static final int notificationTitle = R.string.notification_title;
    public static final int notificationText = R.string.notification_text;
    public static final int channelName = R.string.channel_name;
}
