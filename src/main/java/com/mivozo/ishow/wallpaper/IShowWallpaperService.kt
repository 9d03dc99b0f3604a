/*
 * Gives each wallpaper engine its own GLSurfaceView, rendering on the engine's surface, and a
 * renderer that follows the engine's lifecycle. The renderer is created with the engine, resumed
 * and paused with visibility, told of page offsets and screen-on, and freed on destroy. The view's
 * GL thread and the renderer live exactly as long as the engine. The screen-on receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.mivozo.ishow.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.mivozo.ishow.wallpaper.render.WallpaperRenderer as ImageWallpaperRenderer

/**
 * The live wallpaper. Each engine draws with a GLSurfaceView (GL ES 2) on the engine's own
 * surface, with a WallpaperRenderer choosing and driving what is shown.
 */
class IShowWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = IShowEngine()

    inner class IShowEngine : Engine() {
        lateinit var glSurfaceView: EngineSurfaceView
            private set
        lateinit var renderer: WallpaperRenderer
            private set

        private val screenOnReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Screen-on reaches the renderer on top of the visibility changes; the receiver
                // runs on the main thread.
                renderer.onScreenOn()
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            glSurfaceView = EngineSurfaceView(this@IShowWallpaperService)
            // The client version must be set before setRenderer, which starts the GL thread.
            glSurfaceView.setEGLContextClientVersion(2)
            // Keeps the GL context, and the textures in it, across onPause where the device
            // allows, so a visibility change need not reload them.
            glSurfaceView.preserveEGLContextOnPause = true
            renderer = WallpaperRenderer(glSurfaceView, this@IShowWallpaperService, isPreview)
            glSurfaceView.setRenderer(renderer)
            registerReceiver(screenOnReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                glSurfaceView.onResume()
                renderer.resume()
            } else {
                // GLSurfaceView.onPause waits for its GL thread to pause, so the renderer is
                // paused with no frame in flight.
                glSurfaceView.onPause()
                renderer.pause()
            }
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int
        ) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
            (renderer.renderer as? ImageWallpaperRenderer)?.onOffsetChanged(xOffset)
        }

        override fun onDestroy() {
            // Unregistered first, so no screen-on broadcast reaches a renderer being destroyed.
            unregisterReceiver(screenOnReceiver)
            // The GL thread ends first, so no frame runs while the renderer is freed.
            glSurfaceView.onDestroy()
            renderer.destroy()
            super.onDestroy()
        }

        /**
         * Never attached to a window: its holder is the engine's, whose callbacks start, size and
         * end its GL thread. The outer engine is stored before GLSurfaceView's constructor asks
         * for the holder.
         */
        inner class EngineSurfaceView(context: Context) : GLSurfaceView(context) {
            /**
             * Every GLSurfaceView call that asks for its holder gets the engine's surface instead
             * of the view's own.
             */
            override fun getHolder(): SurfaceHolder = this@IShowEngine.surfaceHolder

            /** Stops the GL thread, as detaching from a window would. */
            fun onDestroy() {
                super.onDetachedFromWindow()
            }
        }
    }
}
