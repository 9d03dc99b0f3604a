/*
 * Runs the live wallpaper engine under Robolectric and steers it through the default preferences.
 * GL calls go to a proxy that does nothing, and small JPEG files are written whose paths the
 * shadow media player also knows. engine() builds the service and gives the engine a system
 * wrapper carrying only the preview flag. It then creates the surface and draws the first frame on
 * another thread. The tests change preferences, offsets, visibility, broadcasts and the main
 * looper's clock, then read the current renderer's path, layers and player by reflection.
 */
package com.mivozo.ishow.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import com.bilibili.xpref.Xpref
import com.mivozo.App
import com.mivozo.ishow.prefs.AppPreferences
import com.mivozo.ishow.wallpaper.render.ImageRenderer
import com.mivozo.ishow.wallpaper.render.WallpaperRenderer as ImageWallpaperRenderer
import com.mivozo.testing.Dart
import com.mivozo.testing.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.getStaticField
import org.robolectric.util.ReflectionHelpers.setField
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Xpref.getDefaultSharedPreferences(app)
    /**
     * Every GL call does nothing and returns null, so renderers go through their steps with no
     * real drawing.
     */
    private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    private fun file(name: String) = File(app.filesDir, name).apply {
        // Each file is a real 4x4 JPEG and is also registered with ShadowMediaPlayer as 1000 ms of
        // media with no preparation delay, so a player can open it too.
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(this)), MediaInfo(1000, 0))
    }.path

    /**
     * Moves the paused main looper's clock forward by ms, running every task that falls due in
     * that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** As the system does: creates the engine and its surface, then the GL thread's first frame. */
    private fun engine(preview: Boolean = false) =
        (Robolectric.buildService(IShowWallpaperService::class.java).create().get().onCreateEngine() as IShowWallpaperService.IShowEngine).apply {
            // isPreview() reads the binder wrapper the system attaches: give it one holding the flag alone.
            val wrapper = getStaticField<sun.misc.Unsafe>(sun.misc.Unsafe::class.java, "theUnsafe")
                .allocateInstance(Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper"))
            setField(wrapper, "mIsPreview", preview)
            setField(this, "mIWallpaperEngine", wrapper)
            onCreate(surfaceHolder)
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            // A 100x200 surface, given before the first frame just as the GL thread would.
            renderer.onSurfaceChanged(gl, 100, 200)
            frame()
        }

    /** Draws a frame off the main thread, as the video renderer waits there for its player. */
    private fun IShowWallpaperService.IShowEngine.frame() {
        var error: Throwable? = null
        // The frame runs on its own thread while this one keeps idling the main looper, so
        // main-thread work the frame waits on can run. An error thrown there is rethrown here once
        // the thread ends.
        val t = thread { try { renderer.onDrawFrame(gl) } catch (e: Throwable) { error = e } }
        // The frame gets 10 s; after that the test fails instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (t.isAlive && System.currentTimeMillis() < end) { idle(10); Thread.sleep(2) }
        assertFalse("the frame still waits", t.isAlive)
        error?.let { throw it }
    }

    /**
     * Reads the renderer the engine holds at this moment; its path field is the file being shown.
     */
    private val IShowWallpaperService.IShowEngine.path get() = getField<String>(renderer.renderer, "path")
    private val IShowWallpaperService.IShowEngine.image get() = renderer.renderer as ImageWallpaperRenderer
    /**
     * The shadow of the MediaPlayer inside the current renderer's player, giving its state and
     * volume.
     */
    private val IShowWallpaperService.IShowEngine.player
        get() = shadowOf(getField<MediaPlayer>(getField(renderer.renderer, "player"), "mediaPlayer"))

    @Test
    fun setWallpaperPreviewsTheChoiceThenShowsIt() {
        val (a, b) = listOf(file("a.jpeg"), file("b.jpeg"))
        // b is the wallpaper and parallax is off, so the running engine's first layer stays at
        // scale 1.
        prefs.edit().putString("key_wallpaper", b).putBoolean("wallpaper_parallax", false).commit()
        val shown = engine()
        assertEquals(b, shown.path)
        assertEquals(1f, (shown.image.layers[0] as ImageRenderer).scale)

        val dart = Dart()
        // AppPreferences keeps the first test's application for the JVM's life: point it at this one's.
        setField(AppPreferences.instance, "preferences", prefs)
        dart.call("iShowPlugin", "setWallpaper", mapOf("path" to a, "type" to 0))
        // setWallpaper does not switch the running engine at once; it starts the live wallpaper
        // chooser for a result, naming this service.
        val chooser = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(IShowWallpaperService::class.java.name,
            chooser.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!.className)
        // The preview shows the choice, zoomed whatever wallpaper_parallax says.
        val preview = engine(preview = true)
        assertEquals(a, preview.path)
        assertEquals(1.16f, (preview.image.layers[0] as ImageRenderer).scale, 1e-4f)

        // Once the chooser returns RESULT_OK, the running engine moves from b to a.
        shadowOf(dart.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        idleMain()
        assertEquals(a, shown.path)
    }

    @Test
    fun engineDrivesTheImageRenderer() {
        // A rotation vector sensor is added so the renderer has a tilt sensor to listen to;
        // tilting() checks for that listener.
        val sensors = shadowOf(App.app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        prefs.edit().putString("key_wallpaper", file("a.jpeg")).commit()
        val e = engine()
        val image = e.image
        fun tilting() = sensors.hasListener(image.tiltSensor)
        fun scroll() = getField<Float>(image, "scrollOffset")
        // The first frame starts the 1000 ms zoom (60 frames); scrolling meanwhile restarts it for 500 ms.
        assertEquals(60f, getField<Float>(image, "animationFrames"))
        e.onOffsetsChanged(0.3f, 0f, 0f, 0f, 0, 0)
        // While the zoom runs, the offset is not taken.
        assertEquals(0f, scroll())
        // 500 ms at 60 frames per 1000 ms is 30 frames, so after these 30 the restarted zoom is
        // over and the second scroll is kept.
        repeat(30) { e.renderer.onDrawFrame(gl) }
        e.onOffsetsChanged(0.3f, 0f, 0f, 0f, 0, 0)
        assertEquals(0.3f, scroll())

        // Showing gets 600 ms of main-looper time before tilt is checked, while hiding needs only
        // the tasks already due.
        e.onVisibilityChanged(true); idle(600)
        assertTrue(tilting())
        e.onVisibilityChanged(false); idleMain()
        assertFalse(tilting())
        e.onVisibilityChanged(true); idle(600)
        assertTrue(tilting())

        // The preference change acts with no frame drawn: the first layer returns to scale 1 and
        // reports itself not visible.
        prefs.edit().putBoolean("wallpaper_parallax", false).commit()
        assertEquals(1f, (image.layers[0] as ImageRenderer).scale)
        assertFalse(image.layers[0].isVisible)

        // Destroying the engine removes the tilt listener.
        e.onDestroy(); idleMain()
        assertFalse(tilting())
    }

    @Test
    fun timerPlaysTheListInOrder() {
        val (a, b, c) = listOf("a", "b", "c").map { file("$it.jpeg") }
        // Entries are joined by "||". b is the fixed wallpaper, used once no listed file exists.
        prefs.edit().putString("key_wallpaper_list", "$a||gone.jpeg||$b||$c").putString("key_wallpaper", b)
            .putBoolean("wallpaper_timer_enable", true).putBoolean("wallpaper_random", false)
            .putLong("wallpaper_timer_interval", 60000).commit()
        val e = engine()
        val shown = mutableListOf(e.path)
        repeat(4) { idle(60000); e.frame(); shown += e.path }
        // A missing file is skipped; the first run plays the last entry, then the index counts on from 1.
        assertEquals(listOf(c, b, c, a, b), shown)
        // The shorter interval applies to the running timer: one second later c follows b, with no
        // frame drawn.
        prefs.edit().putLong("wallpaper_timer_interval", 1000).commit()
        idle(1000)
        assertEquals(c, e.path)
        // With every listed file gone, the fixed wallpaper is shown.
        prefs.edit().putString("key_wallpaper_list", "gone.jpeg").commit()
        e.frame(); idle(1000)
        assertEquals(b, e.path)

        // Turning the timer off keeps whatever is on screen.
        prefs.edit().putBoolean("wallpaper_timer_enable", false).commit()
        assertEquals(b, e.path)
    }

    @Test
    fun screenOnPicksAnotherRandomEntryWhenNoTimerRuns() {
        val (a, b) = listOf(file("a.jpeg"), file("b.jpeg"))
        // Interval -1 with the timer enabled is the case in which screen-on picks the picture.
        prefs.edit().putString("key_wallpaper_list", "$a||$b").putBoolean("wallpaper_timer_enable", true)
            .putLong("wallpaper_timer_interval", -1).commit()
        val e = engine()
        val shown = mutableListOf(e.path)
        repeat(2) { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idleMain(); shown += e.path }
        // Picking another entry from two leaves one choice, so the random picks must alternate: b,
        // a, b.
        assertEquals(listOf(b, a, b), shown)
        // A list of one path twice still has another entry to pick.
        prefs.edit().putString("key_wallpaper_list", "$a||$a").commit()
        repeat(3) { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idleMain() }
        assertEquals(a, e.path)
    }

    @Test
    fun videoFollowsTheBase() {
        // v.mp4 holds JPEG bytes but is known to the shadow player as 1000 ms of media, so the
        // renderer gets a player for it.
        prefs.edit().putString("key_wallpaper", file("v.mp4")).commit()
        val e = engine()
        val player = e.player
        // The player starts unmuted, at full volume.
        assertEquals(1f, player.leftVolume)
        // The 1000 ms zoom holds the video for 60 frames, the first included.
        repeat(58) { e.renderer.onDrawFrame(gl) }
        // The first frame was drawn in engine(), so after 58 more the player is still paused and
        // the 60th starts it.
        assertEquals(State.PAUSED, player.state)
        e.renderer.onDrawFrame(gl)
        assertEquals(State.STARTED, player.state)

        // Hiding pauses the player and showing starts it again, with no frame drawn in between.
        e.onVisibilityChanged(false)
        assertEquals(State.PAUSED, player.state)
        e.onVisibilityChanged(true)
        assertEquals(State.STARTED, player.state)
        e.renderer.setMuted(true)
        assertEquals(0f, player.leftVolume)
        e.onDestroy()
        // END is the shadow player's state after release.
        assertEquals(State.END, player.state)
    }

    @Test
    fun aVideoThatCannotLoadLeavesTheFrameGoing() {
        // No such file exists and no media info is registered for it; the test passes if the
        // frames finish within 10 s without throwing.
        prefs.edit().putString("key_wallpaper", File(app.filesDir, "missing.mp4").path).commit()
        engine().frame()
    }

    @Test
    fun destroyFreesAVideoStillWaitingForItsFirstFrame() {
        prefs.edit().putString("key_wallpaper", file("a.jpeg")).commit()
        val e = engine()
        // While hidden, the engine switches to a video whose player has not drawn a frame yet;
        // destroying the engine must still release that player.
        e.onVisibilityChanged(false)
        prefs.edit().putString("key_wallpaper", file("v.mp4")).commit()
        val player = e.player
        e.onDestroy()
        assertEquals(State.END, player.state)
    }
}
