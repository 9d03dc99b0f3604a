/*
 * Detects Vivo FuntouchOS devices, reads their ROM and OS versions, checks this app's per-app
 * permission states, and opens the vendor permission screens. System properties are read by
 * reflection on android.os.SystemProperties and feed the OS and ROM version checks. Permission
 * states come from vendor content providers filtered or scanned by this app's package name, in
 * several methods trying a permissionmanager provider first and falling back to an iqoo.secure
 * provider. The com.iqoo.secure version code, gated by the FuntouchOS check, decides which
 * security-app generation is present. Every method is static and keeps no state, and the query
 * methods catch failures and return a fixed default instead of throwing.
 */
package com.mivozo.ishow.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Keep
public class Vivo {

    /**
     * Permission state codes as read from the vendor providers; ALLOWED (0) is the only value any
     * check here treats as granted.
     */
    public static final int PERMISSION_ALLOWED = 0;
    public static final int PERMISSION_ALWAYS_DISABLE = 1;
    public static final int PERMISSION_ALWAYS_ASK = 2;
    /**
     * Used as the starting or fallback state when no matching provider row is found, so it never
     * equals ALLOWED.
     */
    public static final int PERMISSION_UNDEFINED = 3;

    public static final String QUERY_INSTALL_SHORTCUT_PERMISSION_STATE_URI = "content://com.bbk.launcher2.settings/favorites?notify=false";
    public static final String QUERY_FLOAT_WINDOW_PERMISSION_STATE_URI = "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp";

    public static boolean isFuntouchOS() {
        String flag = getFuntouchOSFlag();
        // An unreadable or empty display-id property yields false before any lowercase or contains
        // call is made.
        if (TextUtils.isEmpty(flag)) {
            return false;
        }
        // The match is case-insensitive and anywhere in the string, so any display id containing
        // "funtouch" counts.
        return flag.toLowerCase().contains("funtouch");
    }

    private static String getFuntouchOSFlag() {
        return getSystemProperty("ro.vivo.os.build.display.id", "");
    }

    public static boolean isNeedBackpopPermission() {
        // getOsVersion is evaluated twice, once for the log and once for the comparison, so the
        // property is read twice.
        Log.e("Vivo", "os version = " + getOsVersion());
        // Compared as floats: a parsed 3.1 equals the 3.1f literal, so 3.1 returns true and 3.0
        // returns false; a failed parse gives 0 and so false.
        if (getOsVersion() >= 3.1f) {
            return true;
        } else {
            return false;
        }
    }

    public static float getOsVersion() {
        float version = 0;
        try {
            // If the property is missing, the fallback string has no underscore, the split yields
            // one element, indexing [1] throws, and 0 is returned.
            String str = getSystemProperty("ro.vivo.os.build.display.id", "unkonw");
            Log.e("vivo", "version = " + str);
            String[] strs = str.split("_");
            // Takes the text after the first underscore; for a value like "x_3.2", strs[1] is
            // "3.2" and the result is 3.2f. A value with more underscores, such as "x_3.2_y",
            // still parses only "3.2".
            version = Float.parseFloat(strs[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    private static String getSystemProperty(String propName, String defaultValue) {
        String value = defaultValue;
        try {
            // SystemProperties is not public SDK API, so it is reached by reflection; any listed
            // reflective failure leaves the default value in place.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class<?>[]{String.class, String.class});
            // get is static, so the class object passed as receiver is ignored; the caller's
            // default is forwarded, so an unset property also returns it.
            value = (String) method.invoke(clazz, new Object[]{propName, defaultValue});
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return value;
    }

    public static Intent getHighPowerSettingIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
        // Returns null rather than an intent that would fail to launch, so callers must null-check
        // before starting it.
        if (!isIntentAvailable(context, intent)) {
            return null;
        }

        return intent;
    }

    private static boolean isIntentAvailable(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY restricts the check to activities that accept the default category,
        // as startActivity requires for implicit resolution.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static boolean isVivoNeedApplyFloatWindowPermission() {
        return isAboveFunTouchOSV2_5();
    }

    public static boolean isAboveFunTouchOSV2_5() {
        try {
            // Reads the ROM version property, not the display id used by isFuntouchOS, so the two
            // checks can disagree on the same device.
            String vivo_version = getSystemProperty("ro.vivo.rom.version", "unkonw");
            String vivo_os = Build.BRAND;
            if (vivo_version == null || vivo_os == null) {
                return false;
            }
            // funtouch_os 只在vivo只用
            if (!vivo_os.toLowerCase().equalsIgnoreCase("vivo")) {
                return false;
            }
            // Needs at least two underscore-separated parts, e.g. "rom_2.5" splits into "rom" and
            // "2.5".
            String[] version_str = vivo_version.split("\\_");
            if (version_str.length < 2) {
                return false;
            }

            // 例如 rom_2.0   ROM_2.0
            if (!version_str[0].toLowerCase().startsWith("rom")) {
                return false;
            }

            // version 例如2.0
            String version = version_str[1];
            // The version part must itself hold major and minor numbers; "rom_3" splits into a
            // single element and returns false.
            String[] versions = version.split("\\.");
            if (versions.length < 2) {
                return false;
            }

            // Non-numeric parts throw NumberFormatException, which the outer catch turns into
            // false.
            int main_version = Integer.parseInt(versions[0]);
            int sub_version = Integer.parseInt(versions[1]);
            // Examples: "rom_3.0" gives true, "rom_2.5" gives true, "rom_2.4" gives false, and
            // "rom_1.9" gives false.
            if (main_version > 2) {
                return true;
            } else if (main_version == 2) {
                if (sub_version >= 5) {
                    return true;
                } else if (sub_version < 5) {
                    return false;
                }
            } else if (main_version < 2) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isAllowFloatWindow(Context context) {
        boolean allow = false;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp");
            // The query has no selection, so every row is fetched and the loop matches this
            // package itself.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return allow;
            }
            cursor.moveToFirst();
            // Stops at the first row whose pkgname equals this package exactly and whose
            // currentlmode is 0; other modes keep scanning, and no match leaves false.
            while (cursor.isAfterLast() == false) {
                String pkgname = cursor.getString(cursor.getColumnIndex("pkgname"));
                int currentlmode = cursor.getInt(cursor.getColumnIndex("currentlmode"));
                if (!TextUtils.isEmpty(pkgname)) {
                    if (pkgname.compareTo(context.getPackageName()) == 0) {
                        if (currentlmode == 0) {
                            allow = true;
                            break;
                        }
                    }
                }

                // move to next one;
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allow;
    }

    public static boolean isHaveScreenLockedDisplayPermission(Context context) {
        boolean allow = false;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action");
            String[] projection = new String[]{"currentstate"};
            String selection = "pkgname=?";
            String[] selectionArgs = new String[]{context.getPackageName()};
            // The projection and selection limit the result to this package's currentstate.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // A null cursor from the permissionmanager provider triggers the same query against
            // the iqoo.secure provider.
            if (cursor == null) {
                uri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/control_locked_screen_action");
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            }
            // The result depends only on whether either provider returned a cursor; the
            // currentstate value is never read, so an empty or denying row still yields true.
            if (cursor != null) {
                allow = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return allow;
    }

    public static boolean isHaveStartBgActivityPermission(Context context) {
        boolean allow = false;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
            String[] projection = new String[]{"currentstate"};
            String selection = "pkgname=?";
            String[] selectionArgs = new String[]{context.getPackageName()};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // A null cursor makes moveToFirst throw, which is caught and leaves false; any
            // non-null cursor gives true whatever its contents.
            cursor.moveToFirst();
            allow = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return allow;
    }

    public static boolean isVivoFullScreenDevice() {
        String model = Build.MODEL;
        // Exact, case-sensitive comparison with one model string; any other model, including null,
        // returns false.
        if (TextUtils.equals("vivo X21UD A", model)) {
            return true;
        }
        return false;
    }

    public static boolean checkLockedScreenDisplayPermission(Context context) {
        boolean allow = false;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action");
            String[] projection = new String[]{"currentstate"};
            String selection = "pkgname=?";
            String[] selectionArgs = new String[]{context.getPackageName()};
            // Same provider order as isHaveScreenLockedDisplayPermission, but this method reads
            // the stored state.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                uri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/control_locked_screen_action");
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            }

            // If both providers return null, moveToFirst throws and the catch leaves false.
            cursor.moveToFirst();
            // An empty result maps to PERMISSION_UNDEFINED (3), so only a first row holding 0
            // gives true; a stored -1, 1 or 2 gives false.
            int state = cursor.getCount() > 0 ? cursor.getInt(0) : PERMISSION_UNDEFINED;
            // -1 未设置(强杀,清内存之后,返回为-1,需要提醒用户去打开设置),0 允许(默认值),1禁止,2始终提示
            if (state == PERMISSION_ALLOWED) {
                allow = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return allow;
    }

    public static int queryInstallShortCutPermissionState(Context context) {
        int permissionState = PERMISSION_UNDEFINED;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(QUERY_INSTALL_SHORTCUT_PERMISSION_STATE_URI);
            // Scans every launcher favorites row, since the query has no selection.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return permissionState;
            }
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                // The intent column is matched by prefix with the package name, so a row is
                // attributed to this app when its intent text starts with that name.
                String pkg = cursor.getString(cursor.getColumnIndex("intent"));
                int shortcutPermission = cursor.getInt(cursor.getColumnIndex("shortcutPermission"));
                if (!TextUtils.isEmpty(pkg)) {
                    if (pkg.startsWith(context.getPackageName())) {
                        // Only the low four bits hold the state; for example 0x12 & 0xf is 2,
                        // PERMISSION_ALWAYS_ASK.
                        permissionState = shortcutPermission & (0x0000000f);
                    }
                }
                // The first matching row with state 0 ends the scan; otherwise the last matching
                // row's state is kept, and no match leaves UNDEFINED.
                if (permissionState == PERMISSION_ALLOWED) {
                    break;
                }
                // move to next one;
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return permissionState;
    }

    public static boolean checkFloatWindow(Context context) {
        // Starts as allowed, so missing providers or missing rows keep the result true; only an
        // explicit mode of 1 or an exception denies.
        boolean allow = true;
        Cursor cursor = null;
        try {
            Uri[] uris = new Uri[]{Uri.parse("content://com.vivo.permissionmanager.provider.permission/float_window_apps"),
                    Uri.parse("content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp")};
            // Each provider names its mode column differently; modes[i] pairs with uris[i].
            String[] modes = new String[]{"currentmode", "currentlmode"};
            for (int i = 0; i < 2; i++) {
                cursor = context.getContentResolver().query(uris[i], null, "pkgname=?", new String[]{context.getPackageName()}, null);
                // moveToNext on a fresh cursor moves to the first row, so only the first matching
                // row is read.
                if (cursor != null && cursor.getCount() != 0 && cursor.moveToNext()) {
                    int currentmode = cursor.getInt(cursor.getColumnIndex(modes[i]));
                    if (currentmode == 1) {
                        allow = false;
                        // Breaking skips the close inside the loop; the finally block closes that
                        // cursor instead.
                        break;
                    }
                }
                // Closing each cursor before the next query keeps the first provider's cursor from
                // leaking when the loop moves on.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            allow = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allow;
    }

    /**
     * 检查是否允许后台启动界面, 查询失败或无记录时返回false
     */
    public static boolean checkStartBgActivityPermission(Context context) {
        boolean allow = false;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(
                    "content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
            String pkgName = context.getPackageName();
            String[] projection = new String[]{"currentstate"};
            String selection = "pkgname=?";
            String[] selectionArgs = new String[]{pkgName};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // A null cursor throws here, and the catch reports false.
            cursor.moveToFirst();
            // Reads the projected currentstate; with no row the state is UNDEFINED and the result
            // is false.
            int state = cursor.getCount() > 0 ? cursor.getInt(0) : PERMISSION_UNDEFINED;
            // -1 未设置(强杀,清内存之后,返回为-1,需要提醒用户去打开设置),0 允许(默认值),1禁止,2始终提示
            if (state == PERMISSION_ALLOWED) {
                allow = true;
            } else {
                allow = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 抛出异常,表示还没允许
            allow = false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return allow;
    }

    /**
     * 检查是否开启白名单; 置 alwaysCheck 为false可以让 iqooSecure为空情况下返回为true(无开关设置)
     */
    public static boolean checkAutoStartPermission(Context context, boolean alwaysCheck) {
        boolean allow = false;
        Cursor cursor = null;
        try {
            // The permissionmanager provider is tried first with an explicit currentstate
            // projection.
            cursor = context.getContentResolver().query(
                    Uri.parse("content://com.vivo.permissionmanager.provider.permission/bg_start_up_apps"),
                    new String[]{"currentstate"}, "pkgname=?", new String[]{context.getPackageName()}, null);
            if (cursor == null) {
                Uri uri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/forbidbgstartappslist");
                // The fallback query has a null projection, so the later getInt(0) reads whatever
                // column the iqoo.secure provider returns first.
                cursor = context.getContentResolver().query(uri, null, "pkgname=?", new String[]{context.getPackageName()}, null);
                // With alwaysCheck set, an empty or missing fallback result is treated as not
                // whitelisted; without it, the flow continues to the allow branch below.
                if (alwaysCheck && (cursor == null || cursor.getCount() == 0)) {
                    return false;
                }
            }

            // A row is read only when the cursor is non-null and has rows; only a first-column
            // value of 0 allows.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int state = cursor.getInt(0);
                if (state == PERMISSION_ALLOWED) {
                    allow = true;
                } else {
                    // state = PERMISSION_ALWAYS_DISABLE 或者 PERMISSION_ALWAYS_ASK
                    allow = false;
                }
            } else {
                // cursor为空,表示还没设置,则允许启动
                allow = true;
            }
        } catch (Exception e) {
            // 抛出异常,表示还没允许
            allow = false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return allow;
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // Any failure, including a package that is not installed, falls through to -1.
            return info.versionCode;
        } catch (Exception e) {
        }
        return -1;
    }

    public static boolean isIqooSecure2(Context context) {
        if (!isFuntouchOS()) {
            return false;
        }
        // A missing package yields -1, which lands in the below-100 branch and returns false.
        int verCode = getVersionCode(context, "com.iqoo.secure");
        boolean is = false;
        // Version codes are bucketed by digit count: four-digit codes must be 2xxx and three-digit
        // codes 2xx, e.g. 2510 is true and 3100 false; five-digit codes such as 20000 fall in the
        // four-digit branch and fail.
        if (verCode >= 1000) {
            is = verCode >= 2000 && verCode < 3000;
        } else {
            if (verCode < 100) {
                return false;
            }
            is = verCode >= 200 && verCode < 300;
        }
        return is;
    }

    public static boolean isIqooSecure3(Context context) {
        if (!isFuntouchOS()) {
            return false;
        }
        int verCode = getVersionCode(context, "com.iqoo.secure");
        // Only four-digit codes are recognized here: 3500 is true, while 350 and 35000 are false.
        return verCode >= 3000 && verCode < 4000;
    }

    public static boolean isIqooSecure4(Context context) {
        if (!isFuntouchOS()) {
            return false;
        }
        int verCode = getVersionCode(context, "com.iqoo.secure");
        boolean is = false;
        // The leading digit is checked at each width: 412000 (six digits), 41200 (five), 4120
        // (four) and 412 (three) all count as version 4.
        if (verCode >= 100000) {
            is = verCode >= 400000 && verCode < 500000;
        } else if (verCode >= 10000) {
            is = verCode >= 40000 && verCode < 50000;
        } else if (verCode >= 1000) {
            is = verCode >= 4000 && verCode < 5000;
        } else {
            // Codes under 100, including the -1 returned for a missing package, never match.
            if (verCode < 100) {
                return false;
            }
            is = verCode >= 400 && verCode < 500;
        }
        return is;
    }

    public static boolean isIqooSecure5(Context context) {
        if (!isFuntouchOS()) {
            return false;
        }
        int verCode = getVersionCode(context, "com.iqoo.secure");
        boolean is = false;
        // Same width bucketing as isIqooSecure4 with leading digit 5, e.g. 52000 is true and 62000
        // false.
        if (verCode >= 100000) {
            is = verCode >= 500000 && verCode < 600000;
        } else if (verCode >= 10000) {
            is = verCode >= 50000 && verCode < 60000;
        } else if (verCode >= 1000) {
            is = verCode >= 5000 && verCode < 6000;
        } else {
            if (verCode < 100) {
                return false;
            }
            is = verCode >= 500 && verCode < 600;
        }
        return is;
    }

    public static boolean isIqooSecure2or3(Context context) {
        if (!isFuntouchOS()) {
            return false;
        }
        int verCode = getVersionCode(context, "com.iqoo.secure");
        boolean is = false;
        // Accepts leading digit 2 or 3 at four or three digits only, e.g. 3999 is true, 4000
        // false, and 250 true.
        if (verCode >= 1000) {
            is = verCode >= 2000 && verCode < 4000;
        } else {
            if (verCode < 100) {
                return false;
            }
            is = verCode >= 200 && verCode < 400;
        }
        return is;
    }

    public static boolean isIqooSecure3or4(Context context) {
        if (!isFuntouchOS()) {
            return false;
        }
        int verCode = getVersionCode(context, "com.iqoo.secure");
        boolean is = false;
        // Accepts leading digit 3 or 4 at six, five, four or three digits, e.g. 45000 true and
        // 50000 false.
        if (verCode >= 100000) {
            is = verCode >= 300000 && verCode < 500000;
        } else if (verCode >= 10000) {
            is = verCode >= 30000 && verCode < 50000;
        } else if (verCode >= 1000) {
            is = verCode >= 3000 && verCode < 5000;
        } else {
            if (verCode < 100) {
                return false;
            }
            is = verCode >= 300 && verCode < 500;
        }
        return is;
    }

    public static boolean isIqooSecure2or3or4(Context context) {
        if (!isFuntouchOS()) {
            return false;
        }
        int verCode = getVersionCode(context, "com.iqoo.secure");
        boolean is = false;
        // Accepts leading digit 2, 3 or 4 at any width from three to six digits, e.g. 200 true and
        // 199 false.
        if (verCode >= 100000) {
            is = verCode >= 200000 && verCode < 500000;
        } else if (verCode >= 10000) {
            is = verCode >= 20000 && verCode < 50000;
        } else if (verCode >= 1000) {
            is = verCode >= 2000 && verCode < 5000;
        } else {
            if (verCode < 100) {
                return false;
            }
            is = verCode >= 200 && verCode < 500;
        }
        return is;
    }

    public static boolean isIqooSecure4or5(Context context) {
        // Each half repeats the FuntouchOS check and the package lookup.
        return isIqooSecure4(context) || isIqooSecure5(context);
    }

    public static boolean isAllowInstallShortCut(Context context) {
        // UNDEFINED, ALWAYS_ASK and ALWAYS_DISABLE all give false.
        return (queryInstallShortCutPermissionState(context) == PERMISSION_ALLOWED);
    }

    public static void goVivoManager(final Activity context, final int requestCode) {
        // && binds tighter than ||, so this reads as (contains Y85 and not Y85A) or contains "vivo
        // Y53L"; for example "vivo Y85" takes the first branch and "vivo Y85A" the second.
        if (Build.MODEL.contains("Y85") && !Build.MODEL.contains("Y85A") || Build.MODEL.contains("vivo Y53L")) {
            Intent appIntent = new Intent();
            appIntent.setClassName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.PurviewTabActivity");
            appIntent.putExtra("packagename", context.getPackageName());
            appIntent.putExtra("tabId", "1");
            // Neither launch is guarded, so if the named activity is absent the resulting
            // ActivityNotFoundException reaches the caller.
            context.startActivityForResult(appIntent, requestCode);
        } else {
            Intent localIntent = new Intent();
            localIntent.setClassName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
            // This branch sets both an explicit component and a custom action, so the action is
            // carried along but the component decides the target.
            localIntent.setAction("secure.intent.action.softPermissionDetail");
            localIntent.putExtra("packagename", context.getPackageName());
            context.startActivityForResult(localIntent, requestCode);
        }
    }
}
