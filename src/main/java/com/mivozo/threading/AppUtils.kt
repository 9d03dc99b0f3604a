/*
 * Context and Activity extensions for reading manifest metadata, launching APK installation,
 * checking the debuggable flag, and reading the cached version name and code.
 */
package com.mivozo.threading

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.mivozo.InstallApkActivity
import java.io.File

/**
 * Shared cache for both version getters; versionCode -1 means not yet loaded.
 */
private var versionName = ""
private var versionCode = -1


/**
 * Returns the string metadata value under name, or an empty string when it is missing or the
 * bundle lookup throws; getApplicationInfo itself is outside the try.
 */
fun Context.getMetaData(name: String): String {
    val packageManager = this.packageManager
    val applicationInfo: ApplicationInfo =
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    try
    {
        val policy = applicationInfo.metaData.getString(name)
        return policy ?: ""
    } catch (ignored: Throwable) {
        ignored.printStackTrace()
    }


    return ""
}

fun Context.installApk(apkPath: String, authority: String) {
    if (TextUtils.isEmpty(apkPath))
        return
    val file = File(apkPath)
    val intent = Intent(Intent.ACTION_VIEW)
    // From Android N a FileProvider content URI with a read grant is used; older versions take a
    // plain file URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val contentUri = FileProvider.getUriForFile(this, authority, file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
    } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
    }
    try {
        startActivity(intent)
    } catch (ignored: Throwable) {
        ignored.printStackTrace()
    }

}

fun Context.isDebuggable(): Boolean {
    return try {
        (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    } catch (ex: Throwable) {
        false
    }

}

fun Activity.openInstallActivity(
    apkPath: String,
    authority: String
)
{
    // Hands the path and authority to InstallApkActivity as extras named apkPath and authority.
    val intent = Intent(this, InstallApkActivity::class.java)
    intent.putExtra("apkPath", apkPath)
    intent.putExtra("authority", authority)
    try {
        startActivity(intent)
    } catch (ignored: Throwable) {
        ignored.printStackTrace()
    }
}
fun Context.getVersionCode(): Int
{
    // Whichever getter runs first loads both name and code, so later calls to either skip the
    // package lookup.
    if (versionCode == -1) {
        val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        versionName = pInfo.versionName
        versionCode = pInfo.versionCode
    }
    return versionCode
}

fun Context.getVersionName(): String
{
    if (versionCode == -1) {
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        versionName = pInfo.versionName
        versionCode = pInfo.versionCode
    }
    return versionName
}
