/*
 * Runs a started service that registers a receiver for screen on/off broadcasts and one for an
 * app-open action. onCreate registers both and publishes the service through the static instance
 * field, and onDestroy unregisters them and clears it. Callers use startBackgroundService, which
 * falls back to a foreground start carrying the foreground action when a plain start throws.
 * onStartCommand posts the notification a foreground service needs only for that action, and
 * START_STICKY asks the system to recreate the service after it is killed.
 */
package com.mivozo.ishow.lockscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.mivozo.ishow.IShowApplication;
import com.mivozo.R;

public class LockscreenService extends Service {

	/**
	 * Set in onCreate and cleared after it is unregistered in onDestroy.
	 */
	private LockScreenReceiver screenStateReceiver;
	private AppOpenReceiver appOpenReceiver;

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("LockscreenService onCreate");
		registerScreenStateReceiver();
		registerAppOpenReceiver();
		instance = this;
	}

	@Override
	public void onDestroy() {
		System.out.println("LockscreenService onDestroy");
		super.onDestroy();
		if (screenStateReceiver != null) {
			unregisterReceiver(screenStateReceiver);
			screenStateReceiver = null;
		}
		if (appOpenReceiver != null) {
			unregisterReceiver(appOpenReceiver);
		}
		instance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the foreground action leads to a notification; a null intent, which a sticky
		// restart can deliver, just keeps the service running.
		if (intent != null && "com.mivozo.ishow.action.FOREGROUND_SERVICE".equals(intent.getAction())) {
			showForegroundNotification(intent);
		}
		return START_STICKY;
	}

	/**
	 * Refers to the running service between onCreate and onDestroy, and is null otherwise.
	 */
	public static LockscreenService instance;

	/**
	 * Builds a notification that opens the app's launch activity, creates its channel at minimum
	 * importance, and promotes the service with startForeground. Below API 26 it does nothing,
	 * since notification channels and startForegroundService exist only from that level.
	 */
	private void showForegroundNotification(Intent intent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				|| intent == null) {
			return;
		}
		String action = intent.getAction();
		if (!"com.mivozo.ishow.action.FOREGROUND_SERVICE".equals(action)) {
			return;
		}

		Intent notificationIntent = getApplicationContext().getPackageManager()
				.getLaunchIntentForPackage(getApplicationContext().getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, 0);
		Notification notification = new NotificationCompat.Builder(
				getApplicationContext(), "iShowService")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(Color.WHITE)
				.setContentTitle(getString(R.string.notification_title))
				.setContentText(getString(R.string.notification_text))
				.setWhen(System.currentTimeMillis())
				.setChannelId("iShowService")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist before startForeground, because from API 26 every notification
		// needs one; its id matches the one given to the builder above.
		NotificationChannel channel = new NotificationChannel("iShowService",
				getString(R.string.channel_name),
				NotificationManager.IMPORTANCE_MIN);
		if (manager != null) {
			manager.createNotificationChannel(channel);
		}
		// 1000 is the notification id; the system expects this call soon after
		// startForegroundService.
		startForeground(1000, notification);
	}

	/**
	 * Launches the main activity when the open-app action arrives; null, empty or other actions
	 * are ignored.
	 */
	private class AppOpenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("com.cheetah.cmshow.open.app")) {
				showSplashActivity();
			}
		}
	}

	/**
	 * Names MainActivity by explicit component; NEW_TASK is set because a service has no activity
	 * task to start it in.
	 */
	private void showSplashActivity() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(),
				"com.mivozo.ishow.MainActivity");
		mainIntent.setComponent(componentName);
		// startActivitySafely returns false instead of throwing, so if the launcher activity cannot
		// be started, nothing happens.
		startActivitySafely(IShowApplication.iShowApp, mainIntent);
	}

	private void registerAppOpenReceiver() {
		appOpenReceiver = new AppOpenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.cheetah.cmshow.open.app");
		registerReceiver(appOpenReceiver, filter);
	}

	private void registerScreenStateReceiver() {
		screenStateReceiver = new LockScreenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenStateReceiver, filter);
	}

	/**
	 * Returns true once startActivity succeeds and false on any failure. When the failure text
	 * mentions FLAG_ACTIVITY_NEW_TASK, as when a non-activity context starts an activity without
	 * that flag, it retries once with the flag; setFlags replaces any flags the intent already
	 * had.
	 */
	public static boolean startActivitySafely(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			if (e.toString().contains("FLAG_ACTIVITY_NEW_TASK")) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
					return true;
				} catch (Exception ex) {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Logs the caller, taken as element 1 of a fresh stack trace (element 0 is this method), then
	 * starts the service. If startService throws, as Android 8 and later can while the app is in
	 * the background, it retries as a foreground service. synchronized serializes concurrent
	 * callers.
	 */
	public static synchronized void startBackgroundService(Context context) {
		StackTraceElement[] stack = new Exception("startBackgroundService").getStackTrace();
		StackTraceElement element = stack[1];
		System.out.println("startBackgroundService by: "
				+ "\r\tat " + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");

		try {
			Intent intent = new Intent(context, LockscreenService.class);
			context.startService(intent);
		} catch (Throwable e) {
			e.printStackTrace();
			startForegroundServiceSafely(context);
		}
	}

	/**
	 * The action makes onStartCommand post the notification; below API 26 nothing happens, and a
	 * failure is only logged.
	 */
	public static void startForegroundServiceSafely(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		Intent intent = new Intent(context, LockscreenService.class);
		intent.setAction("com.mivozo.ishow.action.FOREGROUND_SERVICE");
		try {
			context.startForegroundService(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
