/*
 * Holds a fixed set of randomly placed points and draws them as round GL points. Each frame,
 * draw() calls move() for every point, which updates the point and writes its x, y and alpha into
 * one float array. That array is then uploaded and drawn with a single call. Subclasses change
 * only move(); the GL program is made on the first draw and freed by release().
 */
package com.mivozo.ishow.wallpaper.render

import android.content.Context
import android.opengl.GLES20.*
import com.mivozo.ishow.wallpaper.GlShaders
import com.mivozo.ishow.wallpaper.sensor.TiltSensor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.random.Random

/**
 * Layer "2" of info.json, and the base of the other effects: count round points of pointSize dp,
 * each with its own direction and phase, moved every frame by a step that grows with speed. Here
 * each point drifts along its own direction and wraps at the edges; subclasses override move.
 */
open class EffectLayer(
    private val context: Context,
    speed: Int,
    count: Int,
    pointSize: Float
) : RenderLayer() {

    /** Positions are in GL clip space (-1..1); dx and dy run -1..1, phase 0..2π. */
    protected class Point(var x: Float, var y: Float, val dx: Float, val dy: Float, var phase: Float)

    /** Clip-space distance per frame: speed 80 crosses the screen in about four seconds. */
    protected val step = speed / 10000f
    /**
     * Point size in pixels: for example, pointSize 4 at density 2.5 gives 10.
     */
    private val size = pointSize * context.resources.displayMetrics.density
    /**
     * Start positions and directions are random in -1..1 and phases in 0..2π, drawn once; the set
     * and its count never change.
     */
    private val points = List(count) {
        Point(
            Random.nextFloat() * 2 - 1, Random.nextFloat() * 2 - 1,
            Random.nextFloat() * 2 - 1, Random.nextFloat() * 2 - 1,
            Random.nextFloat() * 2 * PI.toFloat()
        )
    }
    // x, y and alpha of each point, as drawn
    private val drawn = FloatArray(count * 3)
    /**
     * A direct buffer in native byte order, 4 bytes per float, as glVertexAttribPointer reads it
     * from client memory.
     */
    private val buffer: FloatBuffer =
        ByteBuffer.allocateDirect(drawn.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var program = 0
    private var sizeLocation = 0
    private var initialized = false

    /** Advances p by one frame and writes its drawn x, y and alpha into out at index. */
    protected open fun move(p: Point, out: FloatArray, index: Int) {
        p.x = wrap(p.x + p.dx * step)
        p.y = wrap(p.y + p.dy * step)
        out[index] = p.x
        out[index + 1] = p.y
        out[index + 2] = 1f
    }

    /**
     * Shifts by the span of 2 once: 1.004 becomes -0.996 and -1.01 becomes 0.99.
     */
    protected fun wrap(v: Float) = if (v > 1f) v - 2f else if (v < -1f) v + 2f else v

    override fun draw(scale: Float, parallax: TiltSensor) {
        // Like ImageRenderer, GL objects are made on the first draw, on the render thread.
        if (!initialized) {
            // Set before the GL objects are made, so a failed compile is not retried on every
            // frame.
            initialized = true
            program = GlShaders.createProgram(
                GlShaders.loadShader(context, GL_VERTEX_SHADER, vertexShaderCode),
                GlShaders.loadShader(context, GL_FRAGMENT_SHADER, fragmentShaderCode)
            )
            sizeLocation = glGetUniformLocation(program, "uSize")
        }
        points.forEachIndexed { i, p -> move(p, drawn, i * 3) }
        // put() leaves the position at the end; resetting it to 0 lets GL read from the first
        // point.
        buffer.put(drawn).position(0)

        glUseProgram(program)
        glEnable(GL_BLEND)
        // The fragment colour is white premultiplied by alpha, which ONE, ONE_MINUS_SRC_ALPHA
        // expects.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
        glUniform1f(sizeLocation, size)
        // GlShaders binds "position" to attribute 0; three floats per point carry x, y and alpha.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 0, buffer)
        glEnableVertexAttribArray(0)
        glDrawArrays(GL_POINTS, 0, points.size)
        // Blending is turned off again so it does not carry into the next layer's draw.
        glDisable(GL_BLEND)
    }

    override fun release() {
        // If draw never ran, program is still 0, and GL ignores a delete of 0.
        glDeleteProgram(program)
    }

    // position.z carries the alpha; white points, premultiplied, round.
    private val vertexShaderCode =
        "uniform float uSize;attribute vec3 position;varying float vAlpha;void main() {  gl_Position = vec4(position.xy, 0.0, 1.0);  gl_PointSize = uSize;  vAlpha = position.z;}"

    private val fragmentShaderCode =
        "precision mediump float;varying float vAlpha;void main() {  if (length(gl_PointCoord - vec2(0.5)) > 0.5) discard;  gl_FragColor = vec4(vAlpha);}"
}
