/*
 * True only when the running live wallpaper comes from this app's package.
 */
package com.mivozo.ishow

import android.app.WallpaperManager
import android.content.Context

fun Context.isLiveWallpaperActive(): Boolean =
    WallpaperManager.getInstance(this).wallpaperInfo?.packageName == packageName
