/*
 * Moves each point round a circle of radius 0.1 about its fixed start. At speed 80 and |dx| 1 it
 * turns 0.08 radians a frame, about 79 frames a turn.
 */
package com.mivozo.ishow.wallpaper.render

import android.content.Context
import kotlin.math.cos
import kotlin.math.sin

/**
 * Any other effect name: each point circles its own centre, in its own direction (the sign of dx).
 */
class CircleLayer(context: Context, speed: Int, count: Int, pointSize: Float) :
    EffectLayer(context, speed, count, pointSize) {

    override fun move(p: Point, out: FloatArray, index: Int) {
        p.phase += step * 10 * p.dx
        out[index] = p.x + 0.1f * cos(p.phase)
        out[index + 1] = p.y + 0.1f * sin(p.phase)
        out[index + 2] = 1f
    }
}
