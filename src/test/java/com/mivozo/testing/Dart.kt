/*
 * Plays the Dart side in tests. Dart sends a MethodCall on a named channel through the activity's
 * engine and hands back an Answer that records how the plugin replied. idleMain runs the main
 * looper's due tasks so that replies posted there arrive. A plugin that answers from another
 * thread needs Answer.await.
 */
package com.mivozo.testing

import android.os.Looper
import com.mivozo.ishow.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Does the Dart side's part in tests: starts the launcher activity as a device would (its stand-in
 * engine attaches both plugins) and sends method calls on the engine's messenger.
 */
class Dart(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    /**
     * Read through the controller each time, so it is always the activity the controller holds
     * now.
     */
    val activity: MainActivity get() = controller.get()

    fun call(channel: String, method: String, args: Any? = null): Answer {
        val answer = Answer()
        activity.flutterEngine.dartExecutor.send(channel, MethodCall(method, args), answer)
        // Runs what the call posted to the main looper before returning, so answers given there
        // are already recorded.
        idleMain()
        return answer
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The answer to one call; await() lets tasks that answer from a background thread finish. */
class Answer : MethodChannel.Result {
    // Volatile because a background thread can set it while await polls on the test thread.
    @Volatile var answered = false
    var value: Any? = null
    var notImplemented = false
    // Only the code is kept; the error message and details are dropped.
    var errorCode: String? = null

    override fun success(result: Any?) { value = result; answered = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; answered = true }
    override fun notImplemented() { notImplemented = true; answered = true }

    // Sleeps and idles the main looper in turns until answered or millis pass. It returns either
    // way, so callers must check answered or value.
    fun await(millis: Long = 10_000): Answer {
        val end = System.currentTimeMillis() + millis
        while (!answered && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idleMain()
        }
        return this
    }
}
