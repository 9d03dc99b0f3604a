/*
 * Screen-less activity that installs the APK named by the apkPath and authority extras. On Android
 * O and later, if install-from-unknown-sources permission is missing, it requests it. After each
 * result it retries installApk and, if the permission is still missing, shows a dialog after 500
 * ms. The delayed dialog is cancelled in onPause and onResume, and pendingAction shows it again
 * once the activity returns to the foreground.
 */
package com.mivozo

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.mivozo.threading.installApk
import com.mivozo.threading.runInMain
import com.mivozo.threading.runInMainDelayed
import java.util.concurrent.Future

/**
 * 安装apk专用, 无界面
 */
class InstallApkActivity : AppCompatActivity() {

    lateinit var apkPath: String
    lateinit var authority: String

    /**
     * Set when permission is still missing. onResume runs it once and clears it, so the dialog
     * reappears after returning from another screen.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Handle of the latest 500 ms dialog task. It is cancelled on pause or resume so it does not
     * fire while another screen is in front.
     */
    var delayedTask: Future<Unit>? = null

    private fun showPermissionDialog() {
        // True below Android O, where no per-app install permission exists, or when the permission
        // is granted. It also picks the message: O and later with permission gets the retry text.
        val canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()
        val dialog = DialogBuilder(this, "Tips", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canInstall) "Failed to install successfully. Please try again"
                                else "You need permission to install the source application of the location. Please open the settings and re authorize")
                .setCancelable(false)
                .setNegativeButton("Cancel", { runInMain { finish() } })
                .setPositiveButton("Ok", {
                    // Without permission, Ok opens this package's unknown-sources settings page,
                    // and its result lands in onActivityResult. With permission, the install is
                    // retried and the dialog rescheduled.
                    if (!canInstall) {
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = Uri.parse("package:$packageName")
                        }
                        try {
                            startActivityForResult(intent, settingsRequestCode)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    } else {
                        installApk(apkPath, authority)
                        // If the install screen pauses this activity, onPause cancels this task.
                        // Otherwise the dialog comes back after 500 ms.
                        delayedTask = runInMainDelayed(500) { showPermissionDialog() }
                    }
                })
        dialog.show()
    }

    private val permissionRequestCode = 10001

    val settingsRequestCode = 10002

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any request code. If the permission is now granted it installs and finishes.
        // Otherwise it still calls installApk and queues the dialog both through pendingAction and
        // through the 500 ms task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.canRequestPackageInstalls()) {
                installApk(apkPath, authority)
                runInMain { finish() }
            } else {
                installApk(apkPath, authority)
                pendingAction = {
                    showPermissionDialog()
                }
                delayedTask = runInMainDelayed(500) {
                    showPermissionDialog()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required, and !! throws if either is missing.
        apkPath = intent.getStringExtra("apkPath")!!
        authority = intent.getStringExtra("authority")!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), permissionRequestCode)
        } else {
            installApk(apkPath, authority)
            // This task is not kept in delayedTask, so onPause does not cancel the finish.
            runInMainDelayed(500) { finish() }
        }
    }

    override fun onPause() {
        super.onPause()
        // cancel(false) does not interrupt a task that has already started.
        delayedTask?.cancel(false)
        delayedTask = null
    }

    /**
     * Same handling as onActivityResult, whatever the request code or grant results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.canRequestPackageInstalls()) {
                installApk(apkPath, authority)
                runInMain { finish() }
            } else {
                installApk(apkPath, authority)
                pendingAction = {
                    showPermissionDialog()
                }
                delayedTask = runInMainDelayed(500) {
                    showPermissionDialog()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        delayedTask?.cancel(false)
        delayedTask = null

        pendingAction?.invoke()
        pendingAction = null
    }
}
