/*
 * Turns a rotation-vector event into [roll, pitch] in degrees, through a 3×3 rotation matrix and
 * getOrientation, returning orientation[2] then orientation[1]. Both arrays are reused for every
 * event, so no new arrays are allocated per event.
 */
package com.mivozo.ishow.wallpaper.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager

class RotationVectorParser(context: Context) : SensorParser(context, Sensor.TYPE_ROTATION_VECTOR) {
    private val matrix = FloatArray(9)
    private val orientation = FloatArray(3)

    override fun parse(event: SensorEvent): DoubleArray {
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        // orientation holds azimuth, pitch and roll in radians
        SensorManager.getOrientation(matrix, orientation)
        return doubleArrayOf(
            Math.toDegrees(orientation[2].toDouble()),
            Math.toDegrees(orientation[1].toDouble())
        )
    }
}
