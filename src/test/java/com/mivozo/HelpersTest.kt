/*
 * Robolectric tests for the shared helpers. DialogBuilder is checked for its text, the visibility
 * of its negative button, cancelability and the positive action, which dismisses the dialog.
 * doAsync must run work off the main thread, turn a thrown error into a null result and hand back
 * queued results in order. logd and loge are checked through SLF4J's simple logger writing to
 * System.err, and App is checked for how it tracks the current activity and each activity's start
 * time through create, start, resume, pause, stop and destroy.
 */
package com.mivozo

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * The theme goes on the activity of the unstarted controller, so it is already set when
     * setup() runs onCreate.
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }

    @Test
    fun dialogBuilderShowsLayoutAndRunsButtons() {
        val act = activity().setup().get()
        // Without a negative button, that button stays GONE and Back dismisses the dialog, so a
        // builder is cancelable unless told otherwise.
        DialogBuilder(act, "T", "M").show()
        val plain = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, plain.findViewById<View>(R.id.negative).visibility)
        plain.onBackPressed()
        assertFalse(plain.isShowing)

        var ran = 0
        // setCancelable(false) makes Back do nothing. A null listener still shows the negative
        // button with its text, and the positive lambda runs once, after which the dialog is
        // dismissed.
        DialogBuilder(act, "Title", "Msg").setCancelable(false).setNegativeButton("No", null).setPositiveButton("Yes") { ran++ }.show()
        val d = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Title", "Msg", "No", "Yes"), listOf(R.id.title, R.id.message, R.id.negative, R.id.positive).map { d.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.negative).visibility)
        d.onBackPressed()
        assertTrue(d.isShowing)
        d.findViewById<View>(R.id.positive).performClick()
        assertEquals(1, ran)
        assertFalse(d.isShowing)
    }

    @Test
    fun doAsyncRunsOffMainAndAFailureGivesNull() {
        assertNotSame(Looper.getMainLooper().thread, doAsync { Thread.currentThread() }.get())
        assertNull(doAsync<Int> { error("boom") }.get())
        // More tasks than the pool has threads wait their turn.
        val gate = CountDownLatch(1)
        // The range 0..(2*cpus+5) is inclusive, so it makes 2*cpus+6 tasks, for example 22 on 8
        // cores. Each task returns its own index, so the results can be compared with the indices
        // in order.
        val tasks = (0..Runtime.getRuntime().availableProcessors() * 2 + 5).map { doAsync { gate.await(); it } }
        gate.countDown()
        assertEquals(tasks.indices.toList(), tasks.map { it.get() })
    }

    @Test
    fun logWritesThroughSlf4j() {
        // The simple logger reads the level for each logger from this property, keyed by logger
        // name. Setting debug lets logd through, and since its output goes to System.err, err is
        // swapped and then restored in finally.
        System.setProperty("org.slf4j.simpleLogger.log." + javaClass.name, "debug")
        val err = System.err
        val out = ByteArrayOutputStream()
        System.setErr(PrintStream(out, true))
        try { logd("seen"); loge("failed") } finally { System.setErr(err) }
        // The expected line shows that the logger is named after the calling class and that each
        // message carries the "vip: " prefix.
        assertTrue(out.toString(), out.toString().contains("DEBUG ${javaClass.name} - vip: seen"))
        assertTrue(out.toString().contains("ERROR ${javaClass.name} - vip: failed"))
    }

    @Test
    fun appAndTrackerFollowTheLifecycle() {
        assertSame(RuntimeEnvironment.getApplication(), App.app)
        val a = activity().create()
        // A start time is recorded at create. After the clock advances 1 second, start or resume
        // sets it again, to created + 1000.
        val created = App.activityStartTimes[a.get()]!!
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        a.start().resume()
        assertEquals(created + 1000, App.activityStartTimes[a.get()])
        assertSame(a.get(), App.currentActivity)
        val b = activity().setup()
        // Stopping a while b is resumed leaves b current. Once b stops too, no activity is
        // current, and destroy removes b's time entry.
        a.pause().stop()
        assertSame(b.get(), App.currentActivity)
        b.pause().stop()
        assertNull(App.currentActivity)
        b.destroy()
        assertFalse(App.activityStartTimes.containsKey(b.get()))
    }
}
