/*
 * Gives both renderer kinds one public surface. Each public method only calls protected hooks in a
 * fixed order, and the subclass decides what each hook does. The class keeps no state of its own;
 * the volume path goes through videoPlayer, which is null unless a subclass overrides it.
 */
package com.mivozo.ishow.wallpaper

import android.opengl.GLSurfaceView
import com.mivozo.ishow.video.player.VideoPlayer

/**
 * What WallpaperRenderer drives, whichever kind is shown. The hooks do nothing here: the video
 * renderer overrides the transition and player ones, the image renderer the zoom, tilt and
 * animation ones, so each entry point below reaches both kinds.
 */
abstract class BaseWallpaperRenderer : GLSurfaceView.Renderer {

    /** The player setVolume and setMuted reach; only the video renderer has one. */
    protected open val videoPlayer: VideoPlayer?
        get() = null

    protected open fun reset() {}

    protected open fun release() {}

    protected open fun setProgress(progress: Float) {}

    protected open fun startTransition(duration: Int = 500, force: Boolean = false) {}

    protected open fun onVisibilityChanged(visible: Boolean) {}

    protected open fun onDestroy() {}

    protected open fun onPause() {}

    protected open fun onScreenOn(active: Boolean) {}

    protected open fun onOffsetChanged(xOffset: Float) {}

    protected open fun onZoomChanged(fullScreen: Boolean) {}

    protected open fun restartAnimation(durationMillis: Int = 500, reversed: Boolean = false) {}

    /** Holds the video and stops the tilt sensor. */
    open fun pause() {
        onPause()
    }

    /** Restarts the video and the tilt sensor; force plays the zoom transition first. */
    open fun resume(force: Boolean = false) {
        onScreenOn(force)
    }

    /** Turns the image's zoom-and-tilt on or off. */
    fun setParallax(parallax: Boolean) {
        onZoomChanged(parallax)
    }

    /** Starts the zoom transition for durationMillis. */
    fun setFrozen(durationMillis: Int) {
        // Both calls always run: the video kind answers the forced transition, the image kind the
        // reversed animation, and the other call is a no-op for each.
        startTransition(durationMillis, true)
        restartAnimation(durationMillis, true)
    }

    /** Frozen holds everything still, the video at full zoom; unfreezing zooms back and plays. */
    fun setFrozen(frozen: Boolean) {
        onVisibilityChanged(!frozen)
        if (frozen) {
            pause()
            reset()
            setProgress(1f)
        } else {
            resume(true)
        }
    }

    fun setVolume(volume: Float) {
        // Left and right get the same volume; with no player nothing happens.
        videoPlayer?.setVolume(volume, volume)
    }

    fun setMuted(muted: Boolean) {
        // Unmuting sets volume 1, not the volume last passed to setVolume.
        setVolume(if (muted) 0f else 1f)
    }

    /** Frees the GL objects and the player; the image renderer's onDestroy frees its layers. */
    fun destroy() {
        // release() always runs before onDestroy().
        release()
        onDestroy()
    }
}
