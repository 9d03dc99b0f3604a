/*
 * Keeps each point fixed and swings its alpha between 0 and 1 by a sine; at speed 80 one cycle
 * takes about 79 frames.
 */
package com.mivozo.ishow.wallpaper.render

import android.content.Context
import kotlin.math.sin

/**
 * Layer "4": points stay in place and twinkle, each at its own phase.
 */
class ShimmerLayer(context: Context, speed: Int, count: Int, pointSize: Float) :
    EffectLayer(context, speed, count, pointSize) {

    override fun move(p: Point, out: FloatArray, index: Int) {
        p.phase += step * 10
        out[index] = p.x
        out[index + 1] = p.y
        out[index + 2] = 0.5f + 0.5f * sin(p.phase)
    }
}
