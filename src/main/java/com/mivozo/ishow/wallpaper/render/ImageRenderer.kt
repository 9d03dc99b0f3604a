/*
 * Draws one bitmap as a textured quad with OpenGL ES 2.0, shifted by device tilt and zoomed by an
 * amount tied to a per-layer speed. The constructor takes a rectangle in surface fractions,
 * onSizeChanged widens it so the image fills the surface, and updateVertices turns it into
 * clip-space vertices. GL objects are created on the first draw, which uploads the texture, then
 * builds buffers and links the program. The lazy attribute and uniform locations read the program,
 * so they work only after that first upload. release deletes the texture, program and shaders.
 */
package com.mivozo.ishow.wallpaper.render

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES20.*
import android.opengl.GLUtils
import android.opengl.Matrix
import com.mivozo.ishow.wallpaper.sensor.TiltSensor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.min

private const val COORDS_PER_VERTEX = 2
private const val SCALE_FACTOR = 2f

/**
 * baseRect is in fractions of the surface with a top-left origin; a speed of zero or below leaves
 * the matrix at identity, so the layer neither moves with tilt nor zooms.
 */
open class ImageRenderer(
    bitmap: Bitmap?,
    private val speed: Int,
    private val baseRect: RectF
) : RenderLayer() {


    lateinit var verticesBuffer: FloatBuffer
    lateinit var textureBuffer: FloatBuffer

    private var bitmap: Bitmap? = bitmap
    /**
     * Construction throws NullPointerException when bitmap is null because of the !! here; both
     * sizes are kept so onSizeChanged still works after the bitmap reference is dropped.
     */
    private val bitmapWidth = bitmap!!.width
    private val bitmapHeight = this.bitmap!!.height
    private var vertexShader = 0
    private var fragmentShader = 0
    private var program = 0
    /**
     * The first read needs a current GL context; it happens inside uploadTexture on the first
     * draw.
     */
    val textureId: Int by lazy {
        IntArray(1).let {
            glGenTextures(1, it, 0)
            it[0]
        }
    }
    /**
     * Resolved on first read against program, so reading it before initShaders has run would cache
     * a lookup on program 0.
     */
    val positionLocation by lazy {
        glGetAttribLocation(program, "aPosition")
    }
    val textureLocation by lazy {
        glGetUniformLocation(program, "uTexture")
    }
    val texCoordLocation by lazy {
        glGetAttribLocation(program, "aTexPosition")
    }
    val mvpMatrixLocation by lazy {
        glGetUniformLocation(program, "uMVPMatrix")
    }
    private var center: PointF = PointF(
        (-1f - baseRect.left * -1f * 2f + (baseRect.right - .5f) * SCALE_FACTOR) / 2,
        (baseRect.top * -1f * 2f + 1f + (baseRect.bottom - .5f) * -SCALE_FACTOR) / 2
    )
    private var maxOffset = 0f
    /**
     * Maps the rect to clip space, x = 2*left-1 and y = 1-2*top, so (0,0,1,1) gives x -1..1 and y
     * 1..-1; order is top-left, top-right, bottom-left, bottom-right.
     */
    private var vertices = floatArrayOf(
        -1f - baseRect.left * -1f * 2f, baseRect.top * -1f * 2f + 1f,
        (baseRect.right - .5f) * SCALE_FACTOR, baseRect.top * -1f * 2f + 1f,
        -1f - baseRect.left * -1f * 2f, (baseRect.bottom - .5f) * -SCALE_FACTOR,
        (baseRect.right - .5f) * SCALE_FACTOR, (baseRect.bottom - .5f) * -SCALE_FACTOR,
    )
    private var initialized = false
    private val matrix = FloatArray(16)
    private var drawRect: RectF = baseRect

    private var aspect = 1f
    /**
     * Rebuilds the vertices from drawRect at once, so a new value shows on the next draw.
     */
    var scale = 1f
        set(value) {
            field = value
            updateVertices(drawRect)
        }


    /**
     * Direct native-order buffers are needed because glVertexAttribPointer reads client memory; it
     * copies the current vertices, so a size change made before the first draw is kept.
     */
    private fun initBuffers() {

        ByteBuffer.allocateDirect(vertices.size * 4).apply {
            order(ByteOrder.nativeOrder())
            verticesBuffer = asFloatBuffer()
            verticesBuffer.put(vertices)
            verticesBuffer.position(0)
        }

        ByteBuffer.allocateDirect(textureCoords.size * 4).apply {
            order(ByteOrder.nativeOrder())
            textureBuffer = asFloatBuffer()
            textureBuffer.put(textureCoords)
            textureBuffer.position(0)
        }

    }

    private fun initShaders() {

        vertexShader = glCreateShader(GL_VERTEX_SHADER).also {
            glShaderSource(it, vertexShaderCode)
            glCompileShader(it)
        }

        fragmentShader = glCreateShader(GL_FRAGMENT_SHADER).also {
            glShaderSource(it, fragmentShaderCode)
            glCompileShader(it)
        }

        program = glCreateProgram().also {
            glAttachShader(it, vertexShader)
            glAttachShader(it, fragmentShader)
            glLinkProgram(it)
        }

    }

    private fun updateVertices(rect: RectF) {
        // Only half of the extra scale is applied: scale 3 gives a factor of 2, and the quad grows
        // about the clip-space origin.
        val scaleFactor = 1 + (scale - 1) / 2

        vertices = floatArrayOf(
            -1f - rect.left * -1f * 2f, rect.top * -1f * 2f + 1f,
            (rect.right - .5f) * SCALE_FACTOR, rect.top * -1f * 2f + 1f,
            -1f - rect.left * -1f * 2f, (rect.bottom - .5f) * -SCALE_FACTOR,
            (rect.right - .5f) * SCALE_FACTOR, (rect.bottom - .5f) * -SCALE_FACTOR,
        )

        // scale
        vertices = vertices.map { it * scaleFactor }.toFloatArray()

        maxOffset =
            scaleFactor + (min(
                ((rect.right - .5f) * SCALE_FACTOR),
                abs(-1f - rect.left * -1f * 2f)
            )) - 1
        center = PointF(
            (-1f - rect.left * -1f * 2f + (rect.right - .5f) * SCALE_FACTOR) / 2,
            (rect.top * -1f * 2f + 1f + (rect.bottom - .5f) * -SCALE_FACTOR) / 2
        )

        // A fresh buffer replaces the old one on every call; position 0 makes GL read from the
        // first vertex.
        ByteBuffer.allocateDirect(vertices.size * 4).apply {
            order(ByteOrder.nativeOrder())
            verticesBuffer = asFloatBuffer()
            verticesBuffer.put(vertices)
            verticesBuffer.position(0)
        }
    }


    override fun release() {
        glDeleteTextures(1, IntArray(1) { textureId }, 0)
        glDeleteProgram(program)
        glDeleteShader(vertexShader)
        glDeleteShader(fragmentShader)

    }

    /**
     * The scale parameter here is separate from the scale property and only affects the matrix,
     * not the vertices.
     */
    override fun draw(scale: Float, parallax: TiltSensor) {
        // Deferred to the first draw so texture, buffers and program are created on the GL thread.
        if (!initialized) {
            initialized = true
            uploadTexture()
        }


        Matrix.setIdentityM(matrix, 0)
        if (speed > 0) {
            if (isVisible) {
                // With pitch 45 and zoomScale 1 this is 1; with aspect 2 offsetX is -2, and speed
                // 50 turns it into a translation of -1.
                val pitchOffset = (parallax.pitch / 90.0 * 2 * WallpaperRenderer.zoomScale).toFloat()

                val offsetX = -pitchOffset * aspect
                val offsetY = (parallax.roll / 90.0 * 2 * WallpaperRenderer.zoomScale).toFloat()

                // the clamped value is not applied to the translation
                min(maxOffset, offsetX)

                Matrix.translateM(
                    matrix, 0,
                    offsetX * speed / 100f,
                    (offsetY) * speed / 100f,
                    0f
                )
            }
            // The factor reduces to 1+(scale-1)*(100-speed)/200; speed 50 and scale 2 give 1.25.
            // Applied after translateM, so vertices are scaled first and then moved.
            Matrix.scaleM(
                matrix, 0,
                1 + (scale - 1) * (1.0f - (1.0f * speed / 100f + (100 - speed) / 200f)),
                (1 + (scale - 1) * (1.0f - (1.0f * speed / 100f + (100 - speed) / 200f))),
                0f
            )
        }


        // Draws to the default framebuffer.
        glBindFramebuffer(GL_FRAMEBUFFER, 0)

        glUseProgram(program)

        glEnable(GL_BLEND)
        // ONE with ONE_MINUS_SRC_ALPHA blends premultiplied colours over the layers drawn before.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)

        glVertexAttribPointer(
            texCoordLocation,
            2,
            GL_FLOAT,
            false,
            0,
            textureBuffer
        )

        glEnableVertexAttribArray(texCoordLocation)

        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, textureId)
        glUniform1i(textureLocation, 0)

        glVertexAttribPointer(
            positionLocation,
            COORDS_PER_VERTEX,
            GL_FLOAT,
            false,
            0,
            verticesBuffer
        )

        glEnableVertexAttribArray(positionLocation)

        glUniformMatrix4fv(
            mvpMatrixLocation,
            1,
            false,
            matrix,
            0
        )

        // The four vertices form two triangles that cover the quad.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)

        glDisable(GL_BLEND)
    }

    fun uploadTexture() {

        glBindTexture(GL_TEXTURE_2D, textureId)

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
        // Drops the bitmap reference once its pixels are on the GPU.
        bitmap = null
        initBuffers()
        initShaders()
    }

    fun onSizeChanged(width: Int, height: Int) {

        // Height over width; draw multiplies the pitch offset by it.
        aspect = height.toFloat() / width

        // Compares how far each side must shrink; the side that shrinks less sets the scale and
        // the other overflows.
        if (bitmapWidth.toFloat() / width > bitmapHeight.toFloat() / height) {
            // scaled height is equal to destination height
            val ratio = (bitmapWidth.toFloat() * (height.toFloat() / bitmapHeight) - width.toFloat()) / width / 2
            // Bitmap 2000x1000 on a 1000x1000 surface gives ratio 0.5, so the rect spans -0.5..1.5
            // and x runs -2..2.
            drawRect = RectF(
                baseRect.left - ratio,
                baseRect.top,
                baseRect.right + ratio,
                baseRect.bottom
            )
        } else {
            // scaled width is equal to destination width
            val ratio = (bitmapHeight.toFloat() * (width.toFloat() / bitmapWidth) - height.toFloat()) / height / 2
            // Bitmap 1000x2000 on a 1000x1000 surface gives ratio 0.5, so top and bottom extend by
            // half a surface each.
            drawRect = RectF(
                baseRect.left,
                baseRect.top - ratio,
                baseRect.right,
                baseRect.bottom + ratio
            )
        }
        updateVertices(drawRect)

    }


    /**
     * Texture t=0 is paired with the top vertices, matching the row order of the uploaded bitmap.
     */
    private val textureCoords = floatArrayOf(
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    )

    /**
     * Positions pass through uMVPMatrix; texture coordinates go unchanged to the fragment shader.
     */
    private val vertexShaderCode =
        "uniform mat4 uMVPMatrix;attribute vec4 aPosition;attribute vec2 aTexPosition;varying vec2 vTexPosition;void main() {  gl_Position = uMVPMatrix * aPosition;  vTexPosition = aTexPosition;}"

    private val fragmentShaderCode =
        "precision mediump float;uniform sampler2D uTexture;varying vec2 vTexPosition;void main() {  gl_FragColor = texture2D(uTexture, vTexPosition);}"

}
