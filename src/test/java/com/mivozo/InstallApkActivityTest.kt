/*
 * Robolectric test of InstallApkActivity, which receives an APK path and a FileProvider authority
 * as extras and opens the package installer on a content URI for that file. If the package manager
 * says installs can't be requested, the activity asks for REQUEST_INSTALL_PACKAGES. It starts the
 * installer anyway, then shows a dialog that leads to the unknown-sources settings screen, and the
 * result from that screen starts the installer again before the activity finishes.
 */
package com.mivozo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InstallApkActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The file is written into filesDir when the test is built, so it sits under the provider's
     * files root and the installer's URI reads back "apk".
     */
    private val apk = File(app.filesDir, "update.apk").apply { writeText("apk") }

    private fun start(canInstall: Boolean): InstallApkActivity {
        // This is set before building because the activity checks it during setup to decide
        // between installing at once and requesting the permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        val intent = Intent(app, InstallApkActivity::class.java)
            .putExtra("apkPath", apk.path).putExtra("authority", "com.mivozo.iShowProvider")
        return Robolectric.buildActivity(InstallApkActivity::class.java, intent).setup().get()
    }

    private fun assertInstallerStarted() {
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.mivozo.iShowProvider/files/update.apk", installer.dataString)
        // Reading the URI through the content resolver proves the provider maps it back to the
        // same file: the text must be exactly what was written.
        assertEquals("apk", app.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
    }

    // One test: FileProvider keeps the first roots it reads for an authority, and each test has its own data dir.
    @Test
    fun installsWithThePermissionElseAsksForItAndShowsItsDialog() {
        val allowed = start(true)
        assertInstallerStarted()
        // The activity finishes only once the main looper runs, and 500 ms of idling is enough for
        // that.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(allowed.isFinishing)

        val activity = start(false)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), request.requestedPermissions)
        // A denied result still starts the installer. The dialog appears only after the looper
        // idles, so it is posted rather than shown at once.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertInstallerStarted()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("You need permission to install the source application of the location. Please open the settings and re authorize",
            dialog.findViewById<TextView>(R.id.message).text.toString())
        dialog.findViewById<TextView>(R.id.positive).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:com.mivozo", settings.intent.dataString)
        // The settings screen is started for a result under the activity's own request code, which
        // is how its return is routed back to the install path.
        assertEquals(activity.settingsRequestCode, settings.requestCode)
        // The permission is granted before the result comes back, so the check passes this time
        // and the installer starts a second time.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertInstallerStarted()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
