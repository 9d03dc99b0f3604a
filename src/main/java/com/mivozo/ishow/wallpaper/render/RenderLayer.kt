/*
 * Base for every layer: subclasses draw and release their GL objects. The visible flag starts
 * true, and a subclass may override isVisible to ignore setVisible.
 */
package com.mivozo.ishow.wallpaper.render

import com.mivozo.ishow.wallpaper.sensor.TiltSensor

/**
 * One layer of a wallpaper, drawn in list order. isVisible tells whether the layer follows the
 * tilt; WallpaperRenderer sets it with the zoom.
 */
abstract class RenderLayer {
    private var visible = true

    open val isVisible: Boolean
        get() = visible

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    abstract fun draw(scale: Float, parallax: TiltSensor)

    abstract fun release()
}
