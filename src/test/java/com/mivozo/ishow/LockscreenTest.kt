/*
 * Robolectric tests of the lockscreen path. Enabling it through the plugin starts
 * LockscreenService, which posts a foreground notification and, when the screen turns off, starts
 * LockscreenActivity over a muted video. A long enough upward swipe dismisses that activity. Other
 * tests cover the open-app broadcast, a disabled flag, and a VideoTextureView whose pause, resume
 * and surface arrival interleave with its background preparation. A create listener keeps the
 * latest shadow player so the tests can check it.
 */
package com.mivozo.ishow

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.bilibili.xpref.Xpref
import com.mivozo.R
import com.mivozo.ishow.lockscreen.LockscreenService
import com.mivozo.ishow.prefs.AppPreferences
import com.mivozo.ishow.video.player.VideoTextureView
import com.mivozo.testing.Dart
import com.mivozo.testing.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockscreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val video = "/sdcard/lock.mp4"
    /**
     * The create listener sets this, so it always refers to the most recently created media
     * player.
     */
    private var player: ShadowMediaPlayer? = null

    @Before
    fun registerVideo() {
        // The shadow player prepares only data sources it knows. This one lasts 5000 ms and takes
        // 100 ms to prepare, so 200 ms of idling is enough.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), MediaInfo(5000, 100))
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    }

    /**
     * Advances the main looper's clock and runs everything that falls due, which drives posted
     * callbacks and animations.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The app set up as Dart does it, then the service the plugin started last, running. */
    private fun startService(enable: Boolean) {
        val dart = Dart()
        dart.call("iShowPlugin", "setString", mapOf("key" to "key_lockscreen", "value" to video))
        dart.call("iShowPlugin", "setBoolean", mapOf("key" to "lockscreen_enable", "value" to enable))
        // generateSequence stops at the first null, so this keeps the last start recorded, and
        // last() throws if none was recorded.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        // Builds the service from that intent, then runs onCreate and onStartCommand with start id
        // 1.
        Robolectric.buildService(LockscreenService::class.java, intent).create().startCommand(0, 1)
    }

    private fun screenOff(): Intent? {
        // The service listens for screen-off. Once the looper runs, a started lockscreen activity
        // appears here, or null if none started.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleMain()
        return shadowOf(app).nextStartedActivity
    }

    /** A slow drag (200 px/s) of dy pixels up from y=400, then the 250 ms settle animation. */
    private fun swipeUp(activity: Activity, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // All events share one downTime and are 100 ms apart. Ten moves of dy/10 each cover dy in
        // 1000 ms, and ACTION_UP comes at 1100 ms.
        fun send(action: Int, step: Int, y: Float) =
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100L, action, 100f, y, 0))
        send(MotionEvent.ACTION_DOWN, 0, 400f)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i, 400f - dy * i / 10)
        send(MotionEvent.ACTION_UP, 11, 400f - dy)
        // 300 ms outlasts the settle animation, so the snap-back or the finish has run before the
        // checks.
        idleFor(300)
    }

    /**
     * The activity records a finished swipe in Xpref's default preferences.
     */
    private fun finished() = Xpref.getDefaultSharedPreferences(app).getBoolean("lockscreen_finished", false)

    @Test
    fun screenOffShowsLockscreenThatSwipesAway() {
        startService(true)
        val manager = app.getSystemService(NotificationManager::class.java)
        // The notification is posted under id 1000 on the iShowService channel, which exists in
        // the manager.
        val notification = shadowOf(manager).getNotification(1000)
        assertEquals("iShowService", notification.channelId)
        assertEquals("iShowService", manager.getNotificationChannel("iShowService").id)
        assertEquals(app.getString(R.string.notification_title),
            notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(app.getString(R.string.notification_text),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)

        val started = screenOff()!!
        assertEquals(LockscreenActivity::class.java.name, started.component!!.className)
        // The service starts the activity from outside any activity, so FLAG_ACTIVITY_NEW_TASK
        // must be set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val activity = Robolectric.buildActivity(LockscreenActivity::class.java, started).setup().get()
        idleFor(200)
        // No TextureView surface appears here, so the prepared video waits in LOADED.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player!!.state)
        // The lockscreen video plays muted, with left volume at 0.
        assertEquals(0f, player!!.leftVolume)
        assertEquals(VideoTextureView.LOADED, (activity.touchView as VideoTextureView).status)

        swipeUp(activity, 100f) // 21 % of the 470 px screen: snaps back
        // Below the threshold the view returns to translation 0, the activity stays, and nothing
        // is recorded.
        assertFalse(activity.isFinishing)
        assertFalse(finished())
        assertEquals(0f, activity.touchView.translationY)

        swipeUp(activity, 200f) // 43 %
        // The swipe passes the threshold this time, so the activity finishes and the finished flag
        // is stored.
        assertTrue(activity.isFinishing)
        assertTrue(finished())
    }

    @Test
    fun openAppBroadcastStartsTheLauncher() {
        startService(true)
        shadowOf(app).clearNextStartedActivities()
        // The service's receiver for this action starts the app's launcher activity as MAIN with
        // the LAUNCHER category.
        app.sendBroadcast(Intent("com.cheetah.cmshow.open.app"))
        idleMain()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun disabledLockscreenShowsNothingOnScreenOff() {
        startService(false)
        // With the flag off, screen-off starts no activity, even though the service was built and
        // started.
        assertNull(screenOff())
    }

    @Test
    fun pausedWhilePreparingStillLoadsAndReleasesCleanly() {
        // No video chosen: a surface alone finds no player and waits.
        AppPreferences.instance.putString("key_lockscreen", null)
        val empty = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        (empty.touchView as VideoTextureView).onSurfaceTextureAvailable(SurfaceTexture(0), 320, 470)

        // A new activity with the path set creates a player that prepares in the background.
        AppPreferences.instance.putString("key_lockscreen", video)
        val controller = Robolectric.buildActivity(LockscreenActivity::class.java).setup()
        val view = controller.get().touchView as VideoTextureView
        var prepared = false
        view.setOnPreparedListener { prepared = true }
        // The pause comes before the 100 ms preparation ends. Preparation still completes and the
        // listener fires, but the status settles on PAUSED instead of playing.
        controller.pause()
        idleFor(200)
        assertTrue(prepared)
        assertEquals(VideoTextureView.PAUSED, view.status)
        controller.resume()
        // Resume starts playback even though no surface has appeared in this activity.
        assertTrue(player!!.isReallyPlaying)
        // Once reset, the player is not stopped again on release.
        player!!.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
        // With ASSERT set, the shadow throws on any call made in a state it rejects, so teardown
        // must reach END without one.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
    }

    @Test
    fun resumedWhilePreparingPlaysOnceSurfaceAppears() {
        AppPreferences.instance.putString("key_lockscreen", video)
        val controller = Robolectric.buildActivity(LockscreenActivity::class.java).setup()
        // A resume that comes before preparation finishes is remembered: once the player is
        // prepared and has a surface, the video plays.
        controller.pause().resume()
        idleFor(200)
        (controller.get().touchView as VideoTextureView).onSurfaceTextureAvailable(SurfaceTexture(0), 320, 470)
        assertTrue(player!!.isReallyPlaying)
    }
}
