/*
 * It prints rather than asserts, so it passes whatever the two channels answer. The printed lines
 * show what each call returned after start-up.
 */
package com.mivozo.example

import com.mivozo.testing.Dart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric as a device would (the manifest's Application, then the launcher
 * activity, whose engine attaches both plugins) and makes one call on each channel as Dart would.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val dart = Dart()
        println("iShowPlugin.channel -> " + dart.call("iShowPlugin", "channel").value)
        println("csign.encode -> " + dart.call("csign", "encode", mapOf("msg" to "hello", "time" to 42L)).value)
    }
}
