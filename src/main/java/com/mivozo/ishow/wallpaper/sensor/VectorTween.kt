/*
 * Eases a two-element vector from start to end over duration milliseconds; setRange must run
 * before interpolate, and the clock starts at the first interpolate call after each setRange.
 */
package com.mivozo.ishow.wallpaper.sensor

import kotlin.math.cos
import kotlin.math.min

class VectorTween(private val duration: Long = 1600) {
    private var startTime: Long = System.currentTimeMillis()
    private var needsStart = true
    private lateinit var start: DoubleArray
    private lateinit var end: DoubleArray
    private val delta = DoubleArray(2)

    /**
     * Maps progress 0..1 to 0..1 along a cosine S-curve: 0 gives 0, 0.5 gives 0.5, 1 gives 1.
     */
    private fun easeCurve(percentTime: Double): Double {
        val value = percentTime + 1; // [1,2]
        return (cos(Math.PI * value) / 2) + 0.5
    }

    fun interpolate(): DoubleArray {
        val currentTime = System.currentTimeMillis();
        if (needsStart) {
            startTime = currentTime;
            needsStart = false;
        }
        return DoubleArray(delta.size) { i ->
            start[i] + (easeCurve(
                min(1.0, (currentTime - startTime).toDouble() / duration)
            ) * delta[i])
        }
    }

    fun setRange(start: DoubleArray, end: DoubleArray) {
        needsStart = true;
        this.start = start;
        this.end = end;
        for (i in delta.indices) {
            delta[i] = end[i] - start[i]
        }
    }


}
