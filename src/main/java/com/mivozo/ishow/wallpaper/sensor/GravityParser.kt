/*
 * Turns one gravity reading into [roll, pitch] in degrees; roll needs no normalising, since atan2
 * uses only the ratio of x to z.
 */
package com.mivozo.ishow.wallpaper.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * The gravity vector alone fixes roll and pitch: they are getOrientation's formulas with gravity,
 * normalised, as the rotation matrix's last row. Flat face up gives [0, 0]; upright gives pitch -90.
 */
class GravityParser(context: Context) : SensorParser(context, Sensor.TYPE_GRAVITY) {

    override fun parse(event: SensorEvent): DoubleArray {
        val x = event.values[0].toDouble()
        val y = event.values[1].toDouble()
        val z = event.values[2].toDouble()
        val norm = sqrt(x * x + y * y + z * z)
        // The clamp keeps rounding from pushing -y/norm just past ±1, where asin would give NaN.
        return doubleArrayOf(
            Math.toDegrees(atan2(-x, z)),
            Math.toDegrees(asin((-y / norm).coerceIn(-1.0, 1.0)))
        )
    }
}
