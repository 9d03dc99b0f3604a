/*
 * Robolectric tests for the csign method channel, called through the Dart helper as Flutter would
 * call it. encode and decode must round-trip a message, and decode must answer null for text that
 * encode didn't produce. time must return a value near the wall clock that moves with the elapsed
 * clock, sha1 must digest the app's signing certificate, and a method csign doesn't know must be
 * reported as not implemented.
 */
package com.mivozo.csign

import android.content.pm.Signature
import com.mivozo.testing.Dart
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CsignPluginTest {

    @Test
    fun encodeThenDecodeGivesTheMessageBack() {
        val dart = Dart()
        // The message holds a non-ASCII letter and a colon, so the round trip must keep both
        // intact.
        val text = dart.call("csign", "encode", mapOf("msg" to "héllo:world", "time" to 1700000000000L)).value as String
        assertEquals("héllo:world", dart.call("csign", "decode", mapOf("msg" to text)).value)
    }

    @Test
    fun decodeOfOtherTextAnswersNull() {
        val dart = Dart()
        for (other in listOf("", "not base64!", "aGVsbG8=", "YWJjOmhp")) {
            val answer = dart.call("csign", "decode", mapOf("msg" to other))
            // answered shows the call got a reply, and that reply must be null. The input is
            // passed as the assertion message, so a failure names which input broke.
            assertTrue(answer.answered)
            assertNull(other, answer.value)
        }
    }

    @Test
    fun timeFollowsTheElapsedClockNotTheWallClock() {
        val dart = Dart()
        val first = dart.call("csign", "time").value as Long
        assertTrue(Math.abs(first - System.currentTimeMillis()) < 60_000)
        // The real wall clock moves on while Robolectric's elapsed clock moves only when told.
        Thread.sleep(50)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        // Only the 1500 ms advance counts; the 50 ms of real sleep leaves the answer unchanged.
        assertEquals(first + 1500, dart.call("csign", "time").value)
    }

    @Test
    fun sha1IsTheDigestOfTheSigningCertificate() {
        val app = RuntimeEnvironment.getApplication()
        val cert = byteArrayOf(0x30, 0x0A, 0x7F, -1, 0x01)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
        // Each digest byte is printed as two uppercase hex digits and the pairs are joined by
        // colons. Java's formatter prints a negative byte as unsigned, so -1 becomes FF.
        val expected = MessageDigest.getInstance("SHA1").digest(cert).joinToString(":") { "%02X".format(it) }
        assertEquals(expected, Dart().call("csign", "sha1").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // The reply must be notImplemented rather than an answer or an error.
        assertTrue(Dart().call("csign", "sign").notImplemented)
    }
}
