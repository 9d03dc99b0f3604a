/*
 * Checks and opens two extra permissions that only the manufacturer matched in
 * needsExtraPermission adds. Callers ask needsExtraPermission whether to bother at all. The two
 * has-checks read an app-op mode for this app's uid and package. openPermissionSettings sends the
 * user off to grant them, with the result coming back to the activity under requestCode.
 */
package com.mivozo.ishow.device;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Keep;

import java.lang.reflect.Method;

/**
 * "Show on lock screen" and "start in background" permissions that live outside Android's own.
 * Only Xiaomi (MIUI) has them here; they are app-ops with MIUI's own codes.
 */
@Keep
public class DevicePermissionChecker {

    private static final int OP_SHOW_WHEN_LOCKED = 10020;
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /**
     * One shared instance; the constructor is private and the class keeps no state.
     */
    public static final DevicePermissionChecker instance = new DevicePermissionChecker();

    private DevicePermissionChecker() {
    }

    public boolean needsExtraPermission() {
        // Case is ignored, so any casing of the manufacturer string matches; every other device
        // reports false.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean hasDisplayPermission(Context context) {
        return checkOp(context, OP_SHOW_WHEN_LOCKED);
    }

    public boolean hasBackgroundPermission(Context context) {
        return checkOp(context, OP_BACKGROUND_START_ACTIVITY);
    }

    private boolean checkOp(Context context, int op) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow(int, int, String) is hidden, so it is reached through reflection.
            // Any failure counts as not allowed.
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (Integer) method.invoke(appOps, op, context.getApplicationInfo().uid, context.getPackageName());
            // Only MODE_ALLOWED passes: ignored, errored or default modes all count as not
            // granted.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens MIUI's permission editor for this package; without it, the app's details page.
     */
    public void openPermissionSettings(Activity activity, int requestCode) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        try {
            // When no activity handles the editor action, startActivityForResult throws
            // ActivityNotFoundException and control goes to the fallback below.
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            // The fallback uses the same requestCode, so the caller gets one result under that
            // code whichever screen was shown.
            activity.startActivityForResult(details, requestCode);
        }
    }
}
