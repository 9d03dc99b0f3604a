/*
 * Answers the screen-off broadcast by starting LockscreenActivity, but only when the preference
 * flag is on and a lock-screen video path is stored.
 */
package com.mivozo.ishow.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mivozo.ishow.LockscreenActivity;
import com.mivozo.ishow.prefs.AppPreferences;

/**
 * Registered by LockscreenService for screen on and off. Screen off shows the lock screen when it
 * is enabled and a video is set; screen on does nothing here.
 */
public class LockScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			return;
		}
		AppPreferences prefs = AppPreferences.Companion.getInstance();
		// An absent or empty key_lockscreen means there is nothing to play, so nothing is started.
		if (!prefs.isLockscreenEnabled() || TextUtils.isEmpty(prefs.getString("key_lockscreen", null))) {
			return;
		}
		Intent lockscreenIntent = new Intent(context, LockscreenActivity.class);
		// A receiver's context has no task of its own, so the activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		lockscreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LockscreenService.startActivitySafely(context, lockscreenIntent);
	}
}
