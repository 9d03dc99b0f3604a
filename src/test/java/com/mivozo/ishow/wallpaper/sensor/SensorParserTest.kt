/*
 * Feeds both sensor parsers events built for a device turned 30 degrees about one axis. Each
 * parser must return roll then pitch in degrees, to within 0.001.
 */
package com.mivozo.ishow.wallpaper.sensor

import android.hardware.Sensor
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SensorParserTest {
    @Test
    fun bothParsersGiveRollThenPitchInDegrees() {
        val app = RuntimeEnvironment.getApplication()
        fun parse(parser: SensorParser, type: Int, vararg values: Float) = parser.parse(
            SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build())
        val a = Math.toRadians(30.0)
        // A 30 degree turn about an axis puts that axis times sin 15° in the first three values
        // and cos 15° as the fourth, scalar value.
        val (s, c) = sin(a / 2).toFloat() to cos(a / 2).toFloat()
        // Gravity of 9.81 split by the same angle: about 4.905 on the tilted axis and 8.496 on z.
        val (gs, gc) = (9.81 * sin(a)).toFloat() to (9.81 * cos(a)).toFloat()
        // The device turned 30 degrees about its y axis (roll), then about its x axis (pitch).
        val rotation = RotationVectorParser(app)
        assertArrayEquals(doubleArrayOf(30.0, 0.0), parse(rotation, Sensor.TYPE_ROTATION_VECTOR, 0f, s, 0f, c), 1e-3)
        // A positive turn about x reads as a pitch of -30.
        assertArrayEquals(doubleArrayOf(0.0, -30.0), parse(rotation, Sensor.TYPE_ROTATION_VECTOR, s, 0f, 0f, c), 1e-3)
        val gravity = GravityParser(app)
        // Gravity needs -x for a roll of +30, where the rotation vector used +y; both parsers
        // reach the same pair.
        assertArrayEquals(doubleArrayOf(30.0, 0.0), parse(gravity, Sensor.TYPE_GRAVITY, -gs, 0f, gc), 1e-3)
        assertArrayEquals(doubleArrayOf(0.0, -30.0), parse(gravity, Sensor.TYPE_GRAVITY, 0f, gs, gc), 1e-3)
    }
}
