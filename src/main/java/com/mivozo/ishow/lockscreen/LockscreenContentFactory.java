/*
 * Builds lock screen content, which here is always a video-backed VideoLockscreenContent.
 */
package com.mivozo.ishow.lockscreen;

import android.content.Context;

public class LockscreenContentFactory {

    public static VideoLockscreenContent create(Context context) {
        return new VideoLockscreenContent(context);
    }
}
