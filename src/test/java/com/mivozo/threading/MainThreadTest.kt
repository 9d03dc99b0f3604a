/*
 * Checks that runInMain and runInMainDelayed run their blocks on the main looper and return
 * futures of the block's result. The delay must hold to the millisecond on the paused clock, and a
 * cancelled task must never run. A failing block's exception must reach System.err even when
 * nobody reads the future.
 */
package com.mivozo.threading

import android.os.Looper
import com.mivozo.doAsync
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainThreadTest {
    @Test
    fun tasksRunOnTheMainLooperAndACancelledDelayedTaskNever() {
        val main = shadowOf(Looper.getMainLooper())
        // The outer get() waits only for doAsync's block, which posts the task and returns its
        // future; the task itself runs at main.idle().
        val now = doAsync { runInMain { Looper.myLooper() } }.get()
        main.idle()
        assertSame(Looper.getMainLooper(), now.get())

        val later = runInMainDelayed(500) { Looper.myLooper() }
        // At 499 ms the task is still pending; one more millisecond makes it due.
        main.idleFor(Duration.ofMillis(499))
        assertFalse(later.isDone)
        main.idleFor(Duration.ofMillis(1))
        assertSame(Looper.getMainLooper(), later.get())

        var ran = false
        runInMainDelayed(500) { ran = true }.cancel(false)
        main.idleFor(Duration.ofSeconds(1))
        assertFalse(ran)
    }

    @Test
    fun aFailingTaskIsLoggedThoughNobodyAsks() {
        val err = System.err
        val out = ByteArrayOutputStream()
        // System.err is swapped for a buffer and restored in finally, so the text printed by the
        // failing tasks can be searched.
        System.setErr(PrintStream(out, true))
        try {
            runInMain { error("lost now") }
            runInMainDelayed(10) { error("lost later") }
            // 10 ms covers the delayed task as well as the immediate one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        } finally { System.setErr(err) }
        assertTrue(out.toString(), out.toString().contains("lost now") && out.toString().contains("lost later"))
    }
}
