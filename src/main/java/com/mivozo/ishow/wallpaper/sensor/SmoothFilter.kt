/*
 * Eases a stored value toward each input passed to filter(), moving at most 1.0 per call;
 * setValue() sets the starting point.
 */
package com.mivozo.ishow.wallpaper.sensor

import kotlin.math.max
import kotlin.math.min

class SmoothFilter {
    private var value: Double = 0.0
    private var fastMode = false
    private val maxStep = 1.0

    fun filter(value: Double): Double {
        if (value != this.value) {
            val delta = Math.abs(value - this.value)

            if (delta > 15) {
                fastMode = true
            }

            val fastFactor = max(0.1, delta / 15)

            if (delta <= 1) {
                fastMode = false
            }

            var step = min(maxStep, delta)
            // After a jump over 15, steps shrink to delta/15 near the target, e.g. delta 6 gives
            // 0.4, until delta drops to 1 or less.
            if (fastMode) {
                step = min(maxStep, min(delta, fastFactor))
            }

            this.value = if (value > this.value) this.value + step else this.value - step
        }
        return this.value
    }

    fun setValue(value: Double) {
        this.value = value
    }
}
