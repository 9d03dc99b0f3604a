/*
 * Pairs one sensor type with a conversion. getSensor finds the device's default sensor of that
 * type, or null when there is none, and parse converts that sensor's events.
 */
package com.mivozo.ishow.wallpaper.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager

/**
 * Turns one kind of sensor's events into [roll, pitch] in degrees, as SensorManager.getOrientation
 * defines them: roll turns about the device's y axis, pitch about its x axis.
 */
abstract class SensorParser(context: Context, private val type: Int) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    fun getSensor(): Sensor? = sensorManager.getDefaultSensor(type)

    abstract fun parse(event: SensorEvent): DoubleArray
}
