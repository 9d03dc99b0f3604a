/*
 * Runs a WallpaperRenderer on its own thread and draws into a SurfaceTexture. start() launches the
 * thread and blocks until EGL set-up ends. run() then sets up EGL, loops drawing and swapping, and
 * finally frees the renderer and EGL on the same thread. pause(), resume() and stop() only flip
 * the shared paused and running flags under lock and signal the loop, which reads them once per
 * pass. Call start() before the others and stop() last; stop() blocks until the thread is done.
 */
package com.mivozo.ishow.opengl

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import com.mivozo.ishow.wallpaper.render.WallpaperRenderer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Draws a layered wallpaper zip into a Flutter texture's SurfaceTexture on its own thread, with its
 * own EGL context (GL ES 2). It wraps a Thread instead of extending one, because Thread's resume()
 * and stop() are final.
 */
class GlRenderThread(
    private val context: Context,
    private val surfaceTexture: SurfaceTexture,
    private val path: String,
    private val width: Int,
    private val height: Int
) : Runnable {

    companion object {
        private const val TAG = "GlRenderThread"
        private const val FRAME_MILLIS = 16L
    }

    private val thread = Thread(this, TAG)
    /**
     * Counted down once after set-up, whether set-up worked, returned null or threw, so start()
     * never waits forever.
     */
    private val setUpEnded = CountDownLatch(1)
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    /**
     * paused and running are read and written only under lock, and every change signals changed,
     * so the loop's wait cannot miss an update.
     */
    private var paused = false
    private var running = true

    /**
     * Each EGL handle is stored as its step succeeds, so release() frees exactly what set-up got
     * to.
     */
    private var display: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var renderer: WallpaperRenderer? = null

    /**
     * Starts the thread and returns once set-up has ended, whether it worked or not.
     */
    fun start() {
        thread.start()
        setUpEnded.await()
    }

    fun pause() {
        lock.withLock {
            paused = true
            changed.signalAll()
        }
    }

    fun resume() {
        lock.withLock {
            paused = false
            changed.signalAll()
        }
    }

    /**
     * Ends the loop and waits until the thread has freed the renderer and EGL, so the caller can
     * release the texture afterwards.
     */
    fun stop() {
        lock.withLock {
            running = false
            changed.signalAll()
        }
        // Blocks the caller until the render thread ends; on a thread that was never started,
        // join() returns at once.
        thread.join()
    }

    override fun run() {
        try {
            renderer = setUp()
        } catch (th: Throwable) {
            Log.e(TAG, "set-up failed", th)
        }
        setUpEnded.countDown()
        try {
            renderer?.let { loop(it) }
        } catch (th: Throwable) {
            Log.e(TAG, "render loop failed", th)
        }
        // Runs whether set-up or the loop failed, on the thread that made the context current.
        release()
    }

    /**
     * Returns null, after logging why, when EGL cannot be set up; nothing is drawn then.
     */
    private fun setUp(): WallpaperRenderer? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (display == null || display == EGL14.EGL_NO_DISPLAY
            || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            Log.e(TAG, "eglInitialize failed: ${EGL14.eglGetError()}")
            return null
        }
        this.display = display
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )
        // One config is enough; count[0] tells whether any config matched the RGBA 8888, ES 2
        // request.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val config = if (EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0)
            && count[0] > 0) configs[0] else null
        if (config == null) {
            Log.e(TAG, "eglChooseConfig failed: ${EGL14.eglGetError()}")
            return null
        }
        val eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            Log.e(TAG, "eglCreateContext failed: ${EGL14.eglGetError()}")
            return null
        }
        this.eglContext = eglContext
        val eglSurface = EGL14.eglCreateWindowSurface(display, config, surfaceTexture,
            intArrayOf(EGL14.EGL_NONE), 0)
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            Log.e(TAG, "eglCreateWindowSurface failed: ${EGL14.eglGetError()}")
            return null
        }
        this.eglSurface = eglSurface
        // Binding the context to this thread lets the renderer's GL calls and eglSwapBuffers act
        // on this surface.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            Log.e(TAG, "eglMakeCurrent failed: ${EGL14.eglGetError()}")
            return null
        }
        // The (context, path) renderer has no view: it is driven through onResize and drawFrame,
        // which its GL10 callbacks onSurfaceChanged and onDrawFrame call.
        val renderer = WallpaperRenderer(context, path)
        // The size is given once, from the constructor; nothing changes it later.
        renderer.onResize(width, height)
        return renderer
    }

    private fun loop(renderer: WallpaperRenderer) {
        // held is the pause state the renderer was last told of, so onPause and onScreenOn(false)
        // run only on a change, not on every frame.
        var held = false
        while (true) {
            val hold = lock.withLock {
                // Returning from inside withLock releases the lock and ends the loop.
                if (!running) return
                paused
            }
            if (hold != held) {
                held = hold
                if (hold) renderer.onPause() else renderer.onScreenOn(false)
            }
            if (!hold) {
                renderer.drawFrame()
                EGL14.eglSwapBuffers(display, eglSurface)
            }
            lock.withLock {
                // Waits for the next frame, or while paused for resume() or stop().
                if (running && paused == hold) {
                    // If paused changed while a frame was drawn, the wait is skipped so the change
                    // is applied on the next pass. The timed wait leaves at least 16 ms between
                    // frames, plus the drawing time.
                    if (hold) changed.await() else changed.await(FRAME_MILLIS, TimeUnit.MILLISECONDS)
                }
            }
        }
    }

    private fun release() {
        try {
            // The renderer is destroyed while the context is still current, so its GL deletions
            // reach that context.
            renderer?.destroy()
        } catch (th: Throwable) {
            Log.e(TAG, "renderer release failed", th)
        }
        renderer = null
        // With no display, set-up failed at its first step and nothing else was made.
        val display = this.display ?: return
        // Unbinding first lets the surface and context be destroyed at once, rather than when they
        // stop being current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        eglSurface?.let { EGL14.eglDestroySurface(display, it) }
        eglContext?.let { EGL14.eglDestroyContext(display, it) }
        EGL14.eglTerminate(display)
        this.display = null
        eglContext = null
        eglSurface = null
    }
}
