/*
 * Drives a GLSurfaceView with one replaceable wallpaper renderer, chosen from a path in shared
 * preferences: paths ending in .mp4 get a video renderer and any other path gets an image
 * renderer. The GL callbacks store the surface state and pass each call on to the current
 * renderer. applyWallpaper builds a new renderer at once but queues its setup in pendingAction,
 * which onDrawFrame runs on the GL thread, replaying the stored surface and size. Outside preview,
 * preference changes and a delayed timer call loadWallpaper, which walks or shuffles the playlist,
 * and each timed switch re-arms the timer once the new renderer is set up.
 */
package com.mivozo.ishow.wallpaper

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.PowerManager
import com.bilibili.xpref.Xpref
import com.mivozo.ishow.wallpaper.render.WallpaperRenderer as ImageWallpaperRenderer
import com.mivozo.threading.runInMainDelayed
import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class WallpaperRenderer(
    val glSurfaceView: GLSurfaceView,
    val context: Context,
    private val isPreview: Boolean
) : GLSurfaceView.Renderer, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lazy, so the system services are looked up only when isScreenOff is first read.
     */
    val keyguardManager by lazy { context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager }
    val powerManager by lazy { context.getSystemService(Context.POWER_SERVICE) as PowerManager }

    val prefs: SharedPreferences = Xpref.getDefaultSharedPreferences(glSurfaceView.context)
    var renderer: BaseWallpaperRenderer? = null
        private set
    /**
     * Position in the filtered playlist; the sequential branch of loadWallpaper advances it after
     * each switch and wraps it to 0 once it reaches the list size.
     */
    private var playlistIndex = 0
    /**
     * Cleared after the first playlist pick, so the first load shows the last existing entry and
     * random picks begin only from the second load.
     */
    private var firstRun = true
    private var surfaceCreated = false
    var gl: GL10? = null
        private set
    var eglConfig: EGLConfig? = null
        private set

    private var surfaceReady = false
    var surfaceWidth = 0
        private set
    var surfaceHeight = 0
        private set

    // Executed on the next onDrawFrame; set on the main thread and taken on the GL thread
    private val pendingAction = AtomicReference<Runnable?>()
    /**
     * The pending timed switch; cancel(false) lets a run that has already started finish.
     */
    private var timerTask: Future<Unit>? = null
    private var lastTimerReset = System.currentTimeMillis()

    val isSurfaceCreated: Boolean
        get() = surfaceCreated

    val isSurfaceReady: Boolean
        get() = surfaceReady


    /**
     * Builds the new renderer now but defers destroying the old one and the surface setup to the
     * next onDrawFrame, which runs on the GL thread. A second call before that frame runs the
     * pending action first, so every replaced renderer is destroyed and every callback runs.
     */
    private fun applyWallpaper(start: Boolean, path: String, forceParallax: Boolean = false, callback: (() -> Unit)? = null) {
        val old = renderer
        renderer = null
        val parallax = prefs.getBoolean("wallpaper_parallax", true)
        if (path.endsWith(".mp4")) {
            renderer = VideoWallpaperRenderer(glSurfaceView.context, path)
            glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        } else {
            renderer =
                ImageWallpaperRenderer(glSurfaceView, path)
        }
        renderer?.setParallax(parallax || forceParallax)
        // Kept in a local because a later applyWallpaper call may replace renderer before this
        // action runs, and the action must set up the renderer it built.
        val created = renderer
        val runCreate = {
            old?.destroy()
            if (isSurfaceCreated) {
                // A renderer built after the surface exists would otherwise never see
                // onSurfaceCreated, so the stored gl and config are replayed; the stored size is
                // replayed the same way below.
                created?.onSurfaceCreated(gl!!, eglConfig!!)
            }
            if (isSurfaceReady) {
                created?.onSurfaceChanged(gl!!, surfaceWidth, surfaceHeight)
                // With start true the new renderer is unmuted and given setFrozen(1000); with
                // start false, as when the screen is off or locked, only the volume is set to 1.
                if (start) {
                    created?.setMuted(false)
                    created?.setFrozen(1000)
                } else {
                    setVolume(1f)
                }
            }
            callback?.invoke()
        }
        pendingAction.updateAndGet { previous ->
            Runnable {
                previous?.run()
                runCreate()
            }
        }
        glSurfaceView.requestRender()
    }

    override fun onDrawFrame(gl: GL10) {
        // getAndSet(null) takes the queued chain exactly once, so a call to applyWallpaper that
        // comes after this point starts a new chain for the next frame.
        pendingAction.getAndSet(null)?.run()

        GLES20.glClearColor(0f, 0f, 0f, 1f)
        renderer?.onDrawFrame(gl)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "key_wallpaper" -> {
                loadWallpaper()
                glSurfaceView.requestRender()
            }
            "wallpaper_timer_enable" -> {
                // Turning the timer off cancels it and reloads, which now takes the fixed
                // key_wallpaper path.
                if (!prefs.getBoolean("wallpaper_timer_enable", false)) {
                    timerTask?.cancel(false)
                    timerTask = null
                    loadWallpaper()
                    glSurfaceView.requestRender()
                } else {
                    // Turning the timer on starts one only if none is running; an interval of zero
                    // or less starts none.
                    if (timerTask == null) {
                        val interval = prefs.getLong("wallpaper_timer_interval", 180000L)
                        if (interval > 0) {
                            scheduleTimer(interval)
                        }
                    }
                }
            }
            "wallpaper_timer_interval" -> {
                // A new interval restarts the timer from now rather than keeping the old deadline.
                timerTask?.cancel(false)
                timerTask = null
                val interval = prefs.getLong("wallpaper_timer_interval", 180000L)
                if (interval > 0) {
                    scheduleTimer(interval)
                }
            }
            "key_kill_wallpaper_service" -> {

            }
            "wallpaper_parallax" -> renderer?.setParallax(prefs.getBoolean("wallpaper_parallax", true))
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // The size is kept so that renderers built later get it through applyWallpaper.
        surfaceReady = true
        surfaceWidth = width
        surfaceHeight = height
        renderer?.onSurfaceChanged(gl, width, height)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        renderer?.onSurfaceCreated(gl, config)
        surfaceCreated = true
        this.gl = gl
        this.eglConfig = config
        // Loading starts only after gl and eglConfig are stored, so the queued setup can replay
        // them.
        startWallpaper()
    }


    private fun startWallpaper() {
        if (!isPreview) {
            // Outside preview the kill flag is set to false, the timer is armed and this object
            // starts listening for preference changes, all before the first load.
            prefs.edit()
                .putBoolean("key_kill_wallpaper_service", false)
                .apply()
            if (prefs.getBoolean("wallpaper_timer_enable", false)) {
                val interval = prefs.getLong("wallpaper_timer_interval", 180000L)
                if (interval > 0) {
                    scheduleTimer(interval)
                }
            }
            prefs.registerOnSharedPreferenceChangeListener(this)
            loadWallpaper()
        } else {
            // Preview shows the key_wallpaper_preview path with parallax forced on and start true.
            val path = prefs.getString("key_wallpaper_preview", "")!!
            applyWallpaper(true, path, true, null)
        }
    }

    fun setFrozen(frozen: Boolean) {
        renderer?.setFrozen(frozen = frozen)
    }

    fun scheduleTimer(interval: Long) {
        timerTask?.cancel(false)
        if (interval > 0) {
            lastTimerReset = System.currentTimeMillis()
            // The callback's rescheduling runs inside the queued setup, so the next interval
            // counts from when the new wallpaper is in place, and only while the timer is still
            // enabled; with 180000 the next switch comes three minutes after that setup.
            timerTask = runInMainDelayed(interval) {
                loadWallpaper(!isScreenOff) {
                    if (prefs.getBoolean("wallpaper_timer_enable", false)) {
                        val interval = prefs.getLong("wallpaper_timer_interval", 180000L)
                        if (interval > 0) {
                            scheduleTimer(interval)
                        }
                    }
                }
                // Forces a frame so that onDrawFrame runs the queued switch even when the render
                // mode is not continuous.
                glSurfaceView.requestRender()
            }
        }
    }

    fun setVolume(volume: Float = 1f) {
        renderer?.setVolume(volume)
    }

    fun resume() {
        renderer?.resume()
    }

    fun destroy() {
        timerTask?.cancel(false)
        timerTask = null
        renderer?.destroy()
        if (!isPreview) {
            // Only the non-preview path registered this listener, in startWallpaper.
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    fun pause() {
        renderer?.pause()
    }

    val isScreenOff: Boolean
        get() = !powerManager.isScreenOn || keyguardManager.isKeyguardLocked

    fun setMuted(muted: Boolean) {
        renderer?.setMuted(muted)
    }

    fun onScreenOn() {
        if (prefs.getBoolean("wallpaper_timer_enable", false)) {
            val interval = prefs.getLong("wallpaper_timer_interval", 180000L)
            // An interval of -1 never gets a delayed timer, because scheduleTimer skips values of
            // zero or less; instead each screen-on loads the next wallpaper.
            if (interval == -1L) {
                loadWallpaper(false)
            }
        }
        glSurfaceView.requestRender()
        setVolume(1f)
    }

    fun loadWallpaper(start: Boolean = !isScreenOff, callback: (() -> Unit)? = null) {
        val timer = prefs.getBoolean("wallpaper_timer_enable", false)
        // key_wallpaper_list holds paths joined by "||"; unset, it is empty.
        val listStr = prefs.getString("key_wallpaper_list", "")!!
        // For example, "a.jpg||b.mp4" splits into two paths.
        val list = listStr.split("||")
        if (timer) {
            val rand = prefs.getBoolean("wallpaper_random", true)
            val existing = ArrayList<String>().apply {
                list.forEach {
                    // Entries starting with BLING_ are kept without a file check; any other entry
                    // is kept only while its file exists.
                    if (it.startsWith("BLING_") || File(it).exists()) {
                        add(it)
                    }
                }
            }
            if (rand && !firstRun && existing.size > 1) {
                val path = if (!firstRun) {
                    // Pick a random entry other than the current one
                    var item: String
                    var newIndex: Int
                    do {
                        // An index is drawn, so duplicate paths still have indices of their own.
                        newIndex = existing.indices.random()
                        item = existing[newIndex]
                    } while (playlistIndex == newIndex)
                    playlistIndex = newIndex
                    item
                } else {
                    existing.first()
                    ""
                }

                applyWallpaper(start, path, false, callback)
                firstRun = false
            } else {
                // With three entries and playlistIndex 2, existing[2] is shown and the index
                // becomes 3; on the next call it resets to 0 and existing[0] is shown.
                if (existing.size <= playlistIndex) {
                    playlistIndex = 0
                }
                val path = if (existing.isEmpty()) {
                    // Every listed file is gone: the fixed wallpaper stands in.
                    prefs.getString("key_wallpaper", list.first())!!
                } else if (firstRun) {
                    firstRun = false
                    existing.last()
                } else {
                    existing[playlistIndex]
                }
                applyWallpaper(start, path, false, callback)
                playlistIndex++
            }
        } else {
            // With the timer off the fixed key_wallpaper path is used, and the first list entry is
            // the fallback when that key is unset.
            val path = prefs.getString("key_wallpaper", list.first())!!
            applyWallpaper(start, path, false, callback)
        }
    }

}
