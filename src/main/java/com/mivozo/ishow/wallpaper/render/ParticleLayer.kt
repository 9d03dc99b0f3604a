/*
 * Moves each point up by 0.5 to 1.5 steps a frame, set by |dy|, wrapping from top to bottom, while
 * x sways ±0.05 about its fixed start.
 */
package com.mivozo.ishow.wallpaper.render

import android.content.Context
import kotlin.math.abs
import kotlin.math.sin

/**
 * Layer "3": points rise, each at its own pace, swaying sideways.
 */
class ParticleLayer(context: Context, speed: Int, count: Int, pointSize: Float) :
    EffectLayer(context, speed, count, pointSize) {

    override fun move(p: Point, out: FloatArray, index: Int) {
        p.y = wrap(p.y + step * (0.5f + abs(p.dy)))
        p.phase += step * 10
        out[index] = p.x + 0.05f * sin(p.phase)
        out[index + 1] = p.y
        out[index + 2] = 1f
    }
}
