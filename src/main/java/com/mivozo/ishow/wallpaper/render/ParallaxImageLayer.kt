package com.mivozo.ishow.wallpaper.render

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A foreground image of a layered wallpaper: it zooms and follows the tilt as ImageRenderer does.
 */
class ParallaxImageLayer(bitmap: Bitmap?, speed: Int, rect: RectF) : ImageRenderer(bitmap, speed, rect)
