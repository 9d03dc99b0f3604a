/*
 * Builds an ordered stack of render layers from a wallpaper file and draws them each GL frame,
 * with a scale animation driven by scroll and screen-on events. The constructors load layers right
 * away: a path ending in ".jpeg" becomes one full-screen image, and any other path is opened as a
 * zip whose info.json describes each layer. Lifecycle callbacks change shared state (scrollOffset,
 * interpolator, zoomed, continuousRender) and the tilt sensor. drawFrame reads that state on each
 * frame, turns the current offset into a scale factor, and passes it with the sensor to every
 * layer in list order.
 */
package com.mivozo.ishow.wallpaper.render

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.WindowManager
import android.view.animation.Interpolator
import androidx.core.view.animation.PathInterpolatorCompat
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.mivozo.ishow.wallpaper.BaseWallpaperRenderer
import com.mivozo.ishow.wallpaper.sensor.TiltSensor
import java.io.InputStreamReader
import java.util.zip.ZipFile
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.absoluteValue
import kotlin.math.min

/**
 * Implements the GLSurfaceView renderer callbacks by delegating to onResize and drawFrame, and
 * adds wallpaper lifecycle hooks from BaseWallpaperRenderer.
 */
class WallpaperRenderer : BaseWallpaperRenderer {

    companion object {
        /**
         * A zoomed image layer gets scale 1 + 0.08 * 2 = 1.16.
         */
        val zoomScale = 0.08F
        val zoomLimit = 0.2F
    }

    val tiltSensor = TiltSensor()
    private val context: Context
    private val path: String
    val layers = ArrayList<RenderLayer>()
    /**
     * Starts true, so background layers loaded in the constructor get scale 1.16 before
     * onZoomChanged is ever called.
     */
    private var zoomed = true
    /**
     * Never below 60. It turns animation durations into frame counts.
     */
    private var refreshRate = 60F
    private var continuousRender: Boolean = false
    private var active = true
    private var scrollOffset = 0F
    /**
     * The animation is counted in frames, not time. At 60 Hz a 1000 ms animation is 60 frames.
     */
    private var animationFrames = 60F
    private var animationRemaining = 60F
    private var interpolator: Interpolator? = null
    private var onAnimationEnd: Runnable? = null
    /**
     * Null when built from a bare Context. Every requestRender or renderMode change then does
     * nothing, because each is a safe call.
     */
    private var surfaceView: GLSurfaceView? = null

    constructor(glSurfaceView: GLSurfaceView, path: String) : super() {
        this.context = glSurfaceView.context
        surfaceView = glSurfaceView
        this.path = path

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        refreshRate = Math.max(60F, wm.defaultDisplay.refreshRate)

        loadLayers()
    }

    /**
     * Without a GLSurfaceView, this renderer cannot request frames or switch render mode itself.
     */
    constructor(context: Context, path: String) : super() {
        this.context = context
        this.path = path

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        refreshRate = Math.max(60F, wm.defaultDisplay.refreshRate)

        loadLayers()
    }

    /**
     * Releases and clears any existing layers first, so a reload does not keep stale layers
     * alongside the new ones.
     */
    private fun loadLayers() {
        for (layer in layers) {
            layer.release()
        }
        layers.clear()
        // A plain JPEG fills the whole screen (rect 0,0,1,1) and uses speed 80, the same default
        // as LayerInfo.
        if (path.endsWith(".jpeg")) {
            val bitmap = BitmapFactory.decodeFile(path)
            layers.add(ImageRenderer(bitmap, 80, RectF(0F, 0F, 1F, 1F)))
        } else {
            val zipFile = ZipFile(path)
            val zipEntry = zipFile.getEntry("info.json")
            // The outer use closes the zip after all entries have been decoded inside this block.
            zipFile.use { zipFile.getInputStream(zipEntry).use {
                val content = InputStreamReader(it, Charsets.UTF_8).readText()
                val infoList = Gson().fromJson<ArrayList<LayerInfo>>(
                    content,
                    ItemListToken().type
                )
                // Sorting by index puts the index-0 background first in the list, so it is drawn
                // first.
                infoList.sortWith(compareBy { info -> info.index })
                for (info in infoList) {
                    // Type 0 means an image layer. Any other type is a generated effect.
                    if (info.type == 0) {
                        val rect: RectF
                        if (info.index == 0 || info.background) {
                            // Background layers: shrink the rect equally on all sides
                            val min =
                                min(info.left.absoluteValue, info.top.absoluteValue)
                                    .coerceAtMost((info.right.coerceAtMost(info.bottom) - 1))
                            rect = RectF(
                                info.left + min,
                                info.top + min,
                                info.right - min,
                                info.bottom - min
                            )
                        } else {
                            rect = RectF(info.left, info.top, info.right, info.bottom)
                        }
                        // For foreground images, the mask flag picks ScaleImageLayer over
                        // ParallaxImageLayer. Both take the JSON speed and the unshrunk rect.
                        if (info.index != 0 && !info.background) {
                            val entry = zipFile.getEntry(info.name)
                            val bitmap = zipFile.getInputStream(entry).use { stream ->
                                BitmapFactory.decodeStream(stream)
                            }
                            val layer = if (info.mask) {
                                ScaleImageLayer(bitmap, info.speed, rect)
                            } else {
                                ParallaxImageLayer(
                                    bitmap,
                                    info.speed,
                                    rect
                                )
                            }
                            layers.add(layer)
                        } else {
                            val entry = zipFile.getEntry(info.name)
                            val bitmap = zipFile.getInputStream(entry).use { stream ->
                                BitmapFactory.decodeStream(stream)
                            }
                            // Background images are plain ImageRenderer layers, and their scale
                            // follows the current zoom state.
                            val layer = ImageRenderer(bitmap, info.speed, rect)
                            if (info.index == 0 || info.background) {
                                layer.scale = (if (zoomed) 1 + zoomScale * 2 else 1f)
                            }
                            layers.add(layer)
                        }
                    } else {
                        // Any effect layer forces continuous rendering.
                        updateRenderState(true)
                        // The name string picks the effect class. Any name other than "2", "3" or
                        // "4" falls through to CircleLayer.
                        when (info.name) {
                            "2" -> {
                                layers.add(
                                    EffectLayer(
                                        context,
                                        info.speed,
                                        info.count,
                                        info.pointSize
                                    )
                                )
                            }

                            "3" -> {
                                layers.add(
                                    ParticleLayer(
                                        context,
                                        info.speed,
                                        info.count,
                                        info.pointSize
                                    )
                                )
                            }

                            "4" -> {
                                layers.add(
                                    ShimmerLayer(
                                        context,
                                        info.speed,
                                        info.count,
                                        info.pointSize
                                    )
                                )
                            }

                            else -> {
                                layers.add(
                                    CircleLayer(
                                        context,
                                        info.speed,
                                        info.count,
                                        info.pointSize
                                    )
                                )
                            }
                        }
                    }
                }
            } }
        }
    }

    /**
     * Disables the tilt sensor only on a switch from non-continuous to continuous. Passing false
     * just clears the flag.
     */
    private fun updateRenderState(continuous: Boolean) {
        if (continuous && !continuousRender) {
            tiltSensor.setEnabled(false)
        }
        continuousRender = continuous
    }

    /**
     * Drops any running animation. The next drawFrame then uses offset 0, which gives scale 1.
     */
    public override fun reset() {
        scrollOffset = 0F
        interpolator = null
    }

    /**
     * Layers are released but stay in the list.
     */
    public override fun onDestroy() {
        tiltSensor.stopListening()
        for (layer in layers) {
            layer.release()
        }
    }

    public override fun onPause() {
        active = false
        tiltSensor.stopListening()
    }

    /**
     * The parameter shadows the field, and the field is set true regardless of it. The parameter
     * decides whether the reverse animation plays and whether the sensor starts with 1 or 500.
     */
    public override fun onScreenOn(active: Boolean) {
        this.active = true
        if (active) {
            restartAnimation(reversed = true)
        }
        if (zoomed || continuousRender) {
            tiltSensor.startListening(if (active) 1L else 500L)
        }
    }

    public override fun onOffsetChanged(xOffset: Float) {
        // While an animation is running, a scroll restarts it rather than overriding the animated
        // offset.
        if (interpolator != null) {
            restartAnimation(reversed = true)
        } else {
            scrollOffset = xOffset
        }
        surfaceView?.requestRender()
    }

    /**
     * Switches every ImageRenderer layer between 1.16 and 1. Fullscreen also forces continuous
     * rendering and enables tilt.
     */
    public override fun onZoomChanged(fullScreen: Boolean) {
        if (fullScreen) {
            for (layer in layers) {
                if (layer is ImageRenderer) {
                    layer.scale = 1 + zoomScale * 2
                }
            }
        } else {
            for (layer in layers) {
                if (layer is ImageRenderer) {
                    layer.scale = 1f
                }
            }
        }
        zoomed = fullScreen

        if (fullScreen) {
            surfaceView?.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            tiltSensor.setEnabled(true)
            for (layer in layers) {
                layer.setVisible(true)
            }
        } else {
            // Outside fullscreen, drawing happens on demand unless an effect layer needs
            // continuous frames. In that case tilt is disabled instead.
            if (!continuousRender) {
                surfaceView?.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
                surfaceView?.requestRender()
            } else {
                surfaceView?.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                tiltSensor.setEnabled(false)
            }
            for (layer in layers) {
                layer.setVisible(false)
            }
        }
    }

    public override fun restartAnimation(durationMillis: Int, reversed: Boolean) {
        // A new animation starts only when none is running or a reverse is requested. Otherwise
        // the call just asks for a frame. Example: 500 ms at 90 Hz gives 45 frames.
        if (interpolator == null || reversed) {
            scrollOffset = 0f
            println("重置动画")
            animationFrames = refreshRate * (durationMillis / 1000f)
            animationRemaining = animationFrames

            // Quadratic curve with control point (0.1, 1), which rises steeply near the start and
            // then flattens.
            interpolator = PathInterpolatorCompat.create(.1f, 1f)
        }
        surfaceView?.requestRender()
    }

    override fun onDrawFrame(gl: GL10) {
        drawFrame()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        onResize(width, height)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        onConfigChosen(config)
    }

    fun onConfigChosen(config: EGLConfig) {

    }

    /**
     * Only image layers are told the surface size. Effect layers are not notified here.
     */
    fun onResize(width: Int, height: Int) {
        for (layer in layers) {
            if (layer is ParallaxImageLayer) {
                layer.onSizeChanged(width, height)
            } else if (layer is ImageRenderer) {
                layer.onSizeChanged(width, height)
            }
        }
        surfaceView?.requestRender()
    }

    /**
     * Each frame advances the animation by one frame and derives the scale. With onAnimationEnd
     * null, offset = 1 - f(t), where t = (frames - remaining) / frames. For 60 frames, the first
     * frame uses t = 1/60, so offset starts near 1 and falls toward 0. On the final frame the
     * interpolated branch is skipped, so offset reverts to scrollOffset and the interpolator is
     * cleared.
     */
    fun drawFrame() {
        var offset = scrollOffset
        interpolator?.let {
            animationRemaining--
            if (animationRemaining > 0f) {
                offset = if (onAnimationEnd == null) {
                    1 - it.getInterpolation((animationFrames - animationRemaining) / animationFrames)
                } else {
                    it.getInterpolation((animationFrames - animationRemaining) / animationFrames)
                }
            }
            // Keeps frames coming while animating even in RENDERMODE_WHEN_DIRTY.
            surfaceView?.requestRender()
            if (onAnimationEnd == null && animationRemaining <= 0) {
                interpolator = null
            } else if (onAnimationEnd != null && animationRemaining <= 0) {
                interpolator = null
                onAnimationEnd?.run()
                onAnimationEnd = null
                // With an end callback, the curve runs forward and finishes pinned at offset 1.
                offset = 1f
            }
        }
        val scale: Float
        // Offset maps to scale = 1 + offset * 5, so offset 1 gives 6x and a scroll offset of 0.5
        // gives 3.5x. While enlarged, the tilt sensor is reset instead of updated.
        if (offset > 0) {
            scale = 1 + offset * 5F
            tiltSensor.reset()
        } else {
            scale = 1F
            tiltSensor.update()
        }
        // Only the color buffer is cleared, so layers draw in list order with no depth test.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        for (layer in layers) {
            layer.draw(scale, tiltSensor)
        }
    }

    /**
     * Subclassing TypeToken keeps the generic ArrayList<LayerInfo> type at runtime, so Gson builds
     * LayerInfo objects.
     */
    private class ItemListToken : TypeToken<ArrayList<LayerInfo>>()

    /**
     * One entry of info.json. Every property has an initializer, so Gson can use the no-arg
     * constructor and missing keys keep these defaults: a full-screen rect, speed 80, count 1 and
     * pointSize 1.
     */
    private class LayerInfo {
        @SerializedName("left")
        var left: Float = 0f
        @SerializedName("top")
        var top: Float = 0f
        @SerializedName("right")
        val right: Float = 1f
        @SerializedName("bottom")
        val bottom: Float = 1f
        @SerializedName("type")
        var type: Int = 0
        @SerializedName("isBg")
        var background = false
        @SerializedName("isMask")
        var mask = false
        @SerializedName("name")
        val name = ""
        @SerializedName("speed")
        val speed: Int = 80
        @SerializedName("index")
        var index = 0
        @SerializedName("count")
        val count = 1
        @SerializedName("pointSize")
        val pointSize: Float = 1f
    }
}
