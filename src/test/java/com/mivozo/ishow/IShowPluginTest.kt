/*
 * Robolectric tests for the iShowPlugin method channel, each call sent through the Dart helper as
 * Flutter would send it. They cover the channel and version answers, and preferences stored and
 * read back by type. They also check that the lockscreen service follows its enable flag and that
 * wallpaper and lock-screen calls stay pending until a system screen returns. The rest check JPEG
 * thumbnails and drawable copies made in the background, upgrade sending users to the store or the
 * installer, the protocol flag starting Umeng once, and a route from a new intent that is handed
 * out once. AppPreferences is a shared singleton, so it is cleared after every test.
 */
package com.mivozo.ishow

import android.app.Activity
import android.app.AppOpsManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.Settings
import com.mivozo.InstallApkActivity
import com.mivozo.R
import com.mivozo.ishow.lockscreen.LockscreenService
import com.mivozo.ishow.prefs.AppPreferences
import com.mivozo.ishow.wallpaper.IShowWallpaperService
import com.mivozo.testing.Dart
import com.mivozo.testing.idleMain
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class IShowPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()
    /**
     * args defaults to null for methods that take none.
     */
    private fun call(method: String, args: Any? = null) = dart.call("iShowPlugin", method, args)
    // AppPreferences outlives one test's app: leave nothing for the next test.
    @After
    fun clearPreferences() = AppPreferences.instance.preferences.edit().clear().commit().let {}

    /**
     * Only the image size is decoded, after checking that the first two bytes, read big-endian,
     * are 0xFFD8, the JPEG start-of-image marker.
     */
    private fun jpegBounds(path: String) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        assertEquals(0xFFD8, File(path).readBytes().let { (it[0].toInt() and 0xFF shl 8) or (it[1].toInt() and 0xFF) })
        BitmapFactory.decodeFile(path, this)
    }

    @Test
    fun answersChannelVersionAndWhetherItsWallpaperIsActive() {
        assertEquals("official", call("channel").value)
        assertEquals(1, call("versionCode").value)
        assertEquals("1.0.0", call("versionName").value)
        // This is false until the system wallpaper component is the app's own service. Granting
        // SET_WALLPAPER_COMPONENT lets the test set that component directly.
        assertEquals(false, call("isUsingWallpaper").value)
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
        WallpaperManager.getInstance(app).setWallpaperComponent(ComponentName(app, IShowWallpaperService::class.java))
        assertEquals(true, call("isUsingWallpaper").value)
    }

    @Test
    fun preferencesComeBackAsStoredAndMissingKeysAsNull() {
        // Each setter answers null once stored, so Dart's await returns.
        fun set(m: String, key: String, value: Any?) = call(m, mapOf("key" to key, "value" to value))
            .let { assertTrue("$m answered", it.answered); assertNull(it.value) }
        set("setInt", "wallpaper_timer_interval", 30)
        // Ints come back as Long, so the stored 30 reads as 30L.
        assertEquals(30L, call("getInt", mapOf("key" to "wallpaper_timer_interval")).value)
        // A VR preview set from Dart is applied by request 1006 and read back as setInt stored it.
        set("setInt", "key_wallpaper_vr_preview", 2)
        shadowOf(dart.activity).callOnActivityResult(1006, Activity.RESULT_OK, null)
        assertEquals(2L, call("getInt", mapOf("key" to "key_wallpaper_vr")).value)
        set("setBoolean", "t_flag", true)
        assertEquals(true, call("getBoolean", mapOf("key" to "t_flag")).value)
        set("setString", "t_name", "v")
        assertEquals("v", call("getString", mapOf("key" to "t_name")).value)
        set("setString", "t_name", null)
        set("setStringSet", "t_set", listOf("a", "b"))
        // A string set comes back joined with "||", so [a, b] reads as a||b.
        assertEquals("a||b", call("getStringSet", mapOf("key" to "t_set")).value)
        // After setString with null, t_name is absent, so every getter answers null whatever its
        // type, rather than a default value or an error.
        for (m in listOf("getInt", "getBoolean", "getString", "getStringSet"))
            call(m, mapOf("key" to "t_name")).let { assertTrue(it.answered); assertNull(it.value) }
    }

    @Test
    fun lockscreenEnableStartsAndStopsTheService() {
        // Clearing earlier starts makes nextStartedService the one that this call causes.
        shadowOf(app).clearStartedServices()
        assertTrue(call("setBoolean", mapOf("key" to "lockscreen_enable", "value" to true)).answered)
        val started = shadowOf(app).nextStartedService
        assertEquals(LockscreenService::class.java.name, started.component!!.className)
        // The service is started with its foreground action. Setting the flag to false stops the
        // service and stores the flag as off.
        assertEquals("com.mivozo.ishow.action.FOREGROUND_SERVICE", started.action)
        call("setBoolean", mapOf("key" to "lockscreen_enable", "value" to false))
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(AppPreferences.instance.isLockscreenEnabled())
    }

    @Test
    fun setWallpaperAppliesThePreviewOnlyWhenTheChooserSaysOk() {
        for ((code, applied) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val answer = call("setWallpaper", mapOf("path" to "/w/$code.mp4", "type" to 0))
            // The call stays pending while the chooser is open, and only the chooser's result
            // answers it.
            assertFalse(answer.answered)
            val chooser = shadowOf(dart.activity).nextStartedActivityForResult
            assertEquals(1002, chooser.requestCode)
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.action)
            assertEquals(IShowWallpaperService::class.java.name, chooser.intent
                .getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!.className)
            shadowOf(dart.activity).receiveResult(chooser.intent, code, null)
            // code is -1 for OK and 0 for cancel, so the paths tried are /w/-1.mp4 and then
            // /w/0.mp4.
            assertEquals(applied, answer.value)
            val prefs = AppPreferences.instance
            // OK answers true and stores the path as both preview and wallpaper. Cancel answers
            // false and leaves no preview, clearing the one the OK round stored.
            assertEquals(if (applied) "/w/$code.mp4" else null, prefs.getString("key_wallpaper_preview", null))
            if (applied) assertEquals("/w/$code.mp4", prefs.getString("key_wallpaper", null))
        }
    }

    // Runs setLockScreen with one permission missing: its dialog opens its settings screen, which returns granted.
    private fun lockScreenAfterGranting(message: Int, grant: () -> Unit): Intent {
        shadowOf(app).clearStartedServices()
        // The call waits behind a permission dialog and is answered only after the settings screen
        // returns.
        val answer = call("setLockScreen", mapOf("path" to "/l.mp4"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(message), shadowOf(dialog).message)
        assertFalse(answer.answered)
        // The positive button opens the settings screen only once the main looper runs, which is
        // why idleMain comes before reading the started activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        val screen = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(1001, screen.requestCode)
        grant()
        // The returned code is CANCELED, yet the call answers true. The plugin checks the
        // permission again itself, and grant() has just made that check pass.
        shadowOf(dart.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, answer.value)
        // Once the permission is granted, the path is stored, the lockscreen is enabled and its
        // service is started in the foreground.
        assertEquals("/l.mp4", AppPreferences.instance.getString("key_lockscreen", null))
        assertTrue(AppPreferences.instance.isLockscreenEnabled())
        assertEquals("com.mivozo.ishow.action.FOREGROUND_SERVICE", shadowOf(app).nextStartedService.action)
        return screen.intent
    }

    /**
     * Sets both op codes the plugin checks to the same mode for this app's uid and package.
     */
    private fun setDeviceOps(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).run {
        setMode(10020, app.applicationInfo.uid, app.packageName, mode)
        setMode(10021, app.applicationInfo.uid, app.packageName, mode)
    }

    @Test
    fun setLockScreenAsksForOverlayAndOtherMakersNeedNoMore() {
        // Overlay is refused and the device ops are errored. With the default manufacturer only
        // overlay is asked for, so granting it alone completes the call.
        ShadowSettings.setCanDrawOverlays(false)
        setDeviceOps(AppOpsManager.MODE_ERRORED)
        val screen = lockScreenAfterGranting(R.string.overlay_permission_message) { ShadowSettings.setCanDrawOverlays(true) }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.action)
        assertEquals("package:com.mivozo", screen.dataString)
    }

    @Test
    fun setLockScreenOnXiaomiAsksForItsOwnPermissions() {
        // With this manufacturer set and overlay already allowed, the errored ops lead to the
        // device permission dialog and the maker's permission editor. Allowing the ops completes
        // the call.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSettings.setCanDrawOverlays(true)
        setDeviceOps(AppOpsManager.MODE_ERRORED)
        val screen = lockScreenAfterGranting(R.string.device_permission_message) { setDeviceOps(AppOpsManager.MODE_ALLOWED) }
        assertEquals("miui.intent.action.APP_PERM_EDITOR", screen.action)
        assertEquals("com.mivozo", screen.getStringExtra("extra_pkgname"))
    }

    @Test
    fun thumbWritesAJpegOfTheWidthKeepingTheAspect() {
        val src = File(app.cacheDir, "src.png")
        // A 400 by 200 source scaled to width 100 keeps its 2:1 shape, which gives 100 by 50.
        src.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val to = File(app.cacheDir, "thumb.jpg").path
        // thumb answers from background work, so await lets that work finish before the value is
        // read.
        assertEquals(true, call("thumb", mapOf("src" to src.path, "to" to to, "width" to 100)).await().value)
        jpegBounds(to).run { assertEquals(100, outWidth); assertEquals(50, outHeight) }
        src.writeText("not an image")
        ShadowBitmapFactory.setAllowInvalidImageData(false) // decode it as a device does: no bitmap
        // When the source can't be decoded, thumb answers false instead of failing the call.
        assertEquals(false, call("thumb", mapOf("src" to src.path, "to" to to, "width" to 100)).await().value)
    }

    @Test
    fun copyDrawableWritesTheNamedDrawableAsJpeg() {
        val path = File(app.cacheDir, "d/icon.jpg").path
        // The drawable is named by a string and written under a directory that doesn't exist yet,
        // so the answer true shows the plugin created the parent directory.
        assertEquals(true, call("copyDrawable", mapOf("id" to "ic_notification", "path" to path)).await().value)
        assertTrue(jpegBounds(path).outWidth > 0)
    }

    @Test
    fun upgradeOpensTheStoreOrTheInstaller() {
        // A blank url, here a single space, opens this app's page in the store.
        assertEquals(true, call("upgrade", mapOf("url" to " ")).value)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.mivozo", store.dataString)
        // A path hands the file to InstallApkActivity with the provider authority that the
        // installer expects.
        assertEquals(true, call("upgrade", mapOf("url" to "/sdcard/new.apk")).value)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(InstallApkActivity::class.java.name, install.component!!.className)
        assertEquals("/sdcard/new.apk", install.getStringExtra("apkPath"))
        assertEquals("com.mivozo.iShowProvider", install.getStringExtra("authority"))
    }

    @Test
    fun acceptedProtocolStoresTheFlagAndStartsUmengOnce() {
        // Already accepted when the app started (a value left by another test) means Umeng started then.
        val startedBefore = AppPreferences.instance.getBoolean("acceptedProtocol", false)
        // Umeng's init logs its marker line to System.out, so counting that line shows how many
        // times it started.
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(true, call("acceptedProtocol").value)
            assertEquals(true, call("acceptedProtocol").value)
        } finally {
            System.setOut(old)
        }
        assertTrue(AppPreferences.instance.getBoolean("acceptedProtocol", false))
        // Two calls start Umeng at most once: the count is 1 if the flag was off when the app
        // started, and 0 if it was already on and Umeng started then.
        assertEquals(if (startedBefore) 0 else 1, out.toString().split("UMLog start init").size - 1)
    }

    @Test
    fun newIntentRouteIsHandedOutOnce() {
        dart.controller.newIntent(Intent().putExtra("route", "/detail"))
        // The route is used up by the first read, and the second read answers the empty string,
        // not null.
        assertEquals("/detail", call("getNewIntentRoute").value)
        assertEquals("", call("getNewIntentRoute").value)
    }

    @Test
    fun setCallShowAnswersFalse() {
        // The call is answered, and the answer is false.
        assertEquals(false, call("setCallShow", mapOf("path" to "/c.mp4", "type" to 0)).value)
    }
}
