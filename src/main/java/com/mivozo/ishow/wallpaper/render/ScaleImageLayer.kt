/*
 * Overrides isVisible to always be false, so setVisible never changes what this layer reports.
 */
package com.mivozo.ishow.wallpaper.render

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A mask image (isMask in info.json): it zooms with the others but never follows the tilt.
 */
class ScaleImageLayer(bitmap: Bitmap?, speed: Int, rect: RectF) : ImageRenderer(bitmap, speed, rect) {
    override val isVisible: Boolean
        get() = false
}
