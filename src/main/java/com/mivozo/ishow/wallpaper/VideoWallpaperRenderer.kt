/*
 * Plays a video file into an OpenGL ES 2 wallpaper surface and draws it as a full-screen textured
 * quad with centre-crop scaling and an optional zoom transition. On surface creation, initialize()
 * builds the quad buffers and sets up the player on the main thread, then blocks the GL thread
 * until preparation succeeds or fails. Once prepared, the player decodes into a SurfaceTexture
 * whose frame listener counts new frames. onDrawFrame latches one pending frame per call and
 * advances the transition by one frame. It combines the crop matrix from updateTransform with a
 * zoom scale before drawing.
 */
package com.mivozo.ishow.wallpaper

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.view.Surface
import android.view.WindowManager
import android.view.animation.Interpolator
import androidx.core.view.animation.PathInterpolatorCompat
import com.mivozo.ishow.video.player.AndroidVideoPlayer
import com.mivozo.ishow.video.player.VideoPlayer
import com.mivozo.shader.ShaderSources
import com.mivozo.threading.runInMain
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.concurrent.Semaphore
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class VideoWallpaperRenderer(val context: Context, val path: String) :
    BaseWallpaperRenderer() {

    private lateinit var vertexBuffer: FloatBuffer
    private lateinit var texCoordBuffer: FloatBuffer
    private lateinit var indexBuffer: IntBuffer
    private lateinit var bufferIds: IntArray
    private lateinit var scratchIds: IntArray
    private lateinit var textureIds: IntArray
    private lateinit var mvpMatrix: FloatArray
    private var programHandle: Int = 0
    private var mvpLocation: Int = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var surfaceWidth: Int = 0
    private var surfaceHeight: Int = 0
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var rotation: Int = 0
    private var offsetX: Float = 0.0f
    private var offsetY: Float = 0.0f
    private var marginX: Float = 0.0f
    private var marginY: Float = 0.0f
    /**
     * framesAvailable is raised by the SurfaceTexture listener and framesRendered by onDrawFrame;
     * their difference is how many decoded frames have not been latched yet.
     */
    private var framesAvailable: Long = 0
    private var framesRendered: Long = 0
    private var player: VideoPlayer = AndroidVideoPlayer()
    override val videoPlayer: VideoPlayer? get() = player
    /**
     * Extra zoom factor: the quad is drawn at 1 + transitionProgress times its cropped size, so 0
     * is normal and 1 is double.
     */
    private var transitionProgress: Float = 0.0f
    private var transitionTween: Interpolator? = null
    /**
     * Both frame counts are recomputed by startTransition from the duration and display rate; the
     * transition advances one frame per onDrawFrame.
     */
    private var transitionTotalFrames: Float = 60.0f
    private var transitionRemainingFrames: Float = 60.0f
    /**
     * Chooses the transition direction in onDrawFrame: null zooms out to normal and restarts
     * playback, non-null zooms in to 1 and runs the callback at the end.
     */
    private var transitionEndCallback: Runnable? = null
    /**
     * Makes initialize() run only once, so a repeated onSurfaceCreated does not rebuild the
     * buffers or set up the player again.
     */
    private var initialized: Boolean = false
    /**
     * Reused every frame to avoid allocating matrices in the draw loop.
     */
    private val scaleMatrix = FloatArray(16)
    private val finalMatrix = FloatArray(16)
    /**
     * Whether playback should run; checked by the prepared listener and at the end of a transition
     * before starting the player.
     */
    private var playing: Boolean = true

    /**
     * Resetting both counters to 0 drops any frames counted for the previous texture, so
     * onDrawFrame only latches frames from the new one.
     */
    private fun recreateSurfaceTexture() {
        val oldSurfaceTexture = surfaceTexture
        if (oldSurfaceTexture != null) {
            oldSurfaceTexture.release()
            surfaceTexture = null
        }
        framesRendered = 0
        framesAvailable = framesRendered
        val newSurfaceTexture = SurfaceTexture(textureIds[0])
        surfaceTexture = newSurfaceTexture
        newSurfaceTexture.setDefaultBufferSize(videoWidth, videoHeight)
        newSurfaceTexture.setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener {
            framesAvailable++
        })
    }

    /**
     * Builds a centre-crop transform: the quad is stretched along the axis where the video is
     * relatively wider, so the surface is filled and the overflow falls outside clip space.
     */
    private fun updateTransform() {
        Matrix.setIdentityM(this.mvpMatrix, 0)
        // Example: video 1920x1080 (1.778) on surface 1080x1920 (0.5625) takes this branch and
        // scales x by 1.778 / 0.5625 ≈ 3.16, keeping the full height and cropping the sides.
        if (videoWidth.toFloat() / videoHeight.toFloat() >= surfaceWidth.toFloat() / surfaceHeight.toFloat()) {
            Matrix.scaleM(
                this.mvpMatrix,
                0,
                (videoWidth.toFloat() / videoHeight.toFloat()) / (surfaceWidth.toFloat() / surfaceHeight.toFloat()),
                1.0f,
                1.0f
            )
            // The rotation is applied after the scale and undoes the player's reported rotation;
            // multiples of 360 are skipped.
            if (rotation % 360 != 0) {
                Matrix.rotateM(
                    this.mvpMatrix,
                    0,
                    (-rotation).toFloat(),
                    0.0f,
                    0.0f,
                    1.0f
                )
            }
            Matrix.translateM(this.mvpMatrix, 0, offsetX, 0.0f, 0.0f)
            return
        }
        Matrix.scaleM(
            this.mvpMatrix,
            0,
            1.0f,
            (videoHeight.toFloat() / videoWidth.toFloat()) / (surfaceHeight.toFloat() / surfaceWidth.toFloat()),
            1.0f
        )
        if (rotation % 360 != 0) {
            Matrix.rotateM(
                this.mvpMatrix,
                0,
                (-rotation).toFloat(),
                0.0f,
                0.0f,
                1.0f
            )
        }
        Matrix.translateM(this.mvpMatrix, 0, 0.0f, offsetY, 0.0f)
    }

    /**
     * Dropping the tween stops the running transition where it is; transitionProgress keeps its
     * last value.
     */
    override fun reset() {
        transitionTween = null
    }

    /**
     * The SurfaceTexture and player are released before the GL objects are deleted, which exist
     * only once the first frame made them.
     */
    override fun release() {
        val surfaceTexture = this.surfaceTexture
        surfaceTexture?.release()
        this.player.release()
        if (!::bufferIds.isInitialized) return
        GLES20.glDeleteBuffers(bufferIds.size, this.bufferIds, 0)
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDeleteProgram(programHandle)
        GLES20.glDeleteTextures(1, this.textureIds, 0)
    }

    override fun pause() {
        this.playing = false
        this.player.pause()
    }

    /**
     * Without force, playback starts at once only if no transition is running; otherwise
     * onDrawFrame starts the player when the transition ends. With force, a fresh transition is
     * begun, which pauses the player.
     */
    override fun resume(force: Boolean) {
        this.playing = true
        if (this.transitionTween == null && !force) {
            this.player.start()
        }
        if (force) {
            startTransition()
        }
    }

    /**
     * Sets a fixed zoom and cancels any running transition and its callback, so onDrawFrame uses
     * this value unchanged.
     */
    override fun setProgress(progress: Float) {
        transitionProgress = progress
        transitionTween = null
        transitionEndCallback = null
    }

    /**
     * A running transition is restarted only when force is true. The frame count is duration in
     * seconds times the display rate clamped to 60..120. Example: 500 ms at 90 Hz gives 45 frames;
     * at 50 Hz the floor of 60 gives 30.
     */
    override fun startTransition(duration: Int, force: Boolean) {
        if (this.transitionTween == null || force) {
            transitionProgress = 0.0f
            this.transitionTotalFrames = ((duration.toFloat() / 1000.0f) * 60.0f.coerceAtLeast(
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.refreshRate.coerceAtMost(
                    120.0f
                )
            ))
            transitionRemainingFrames = transitionTotalFrames
            // Cubic Bézier easing with control points (0,0) and (0.1,1), so most of the change
            // happens early.
            transitionTween = PathInterpolatorCompat.create(
                0.0f,
                0.0f,
                0.1f,
                1.0f
            )
            this.player.pause()
        }
    }

    override fun onDrawFrame(gl: GL10) {
        val surfaceTexture =
            this.surfaceTexture ?: return
        // At most one frame is latched per draw even if several arrived, and none if no new frame
        // exists, so the last texture is redrawn.
        if (framesRendered < framesAvailable) {
            surfaceTexture.updateTexImage()
            framesRendered++
        }
        var p = transitionProgress
        val transition = transitionTween
        // Each draw consumes one frame. The eased fraction is elapsed / total; e.g. total 60 after
        // the first draw gives 1/60.
        if (transition != null) {
            transitionRemainingFrames -= 1.0f
            if (this.transitionRemainingFrames > 0.0f) {
                if (transitionEndCallback == null) {
                    // Without a callback, p falls from near 1 toward 0, so the picture shrinks
                    // from about double size back to its normal crop.
                    p = 1.0f - transition.getInterpolation(
                        (this.transitionTotalFrames - this.transitionRemainingFrames) / this.transitionTotalFrames
                    )
                } else {
                    p = transition.getInterpolation(
                        (this.transitionTotalFrames - this.transitionRemainingFrames) / this.transitionTotalFrames
                    )
                }
            }
            val endCallback = transitionEndCallback
            // On the last frame this keeps p from the previous value (the body above is skipped
            // when remaining is 0) and hands playback back to the player if playing.
            if (endCallback == null && this.transitionRemainingFrames <= 0.0f) {
                transitionTween = null
                if (playing) player.start()
            } else if (endCallback != null && this.transitionRemainingFrames <= 0.0f) {
                // On the last frame p is pinned to 1 before the callback runs, and the callback is
                // cleared afterwards so it fires once.
                p = 1.0f
                transitionTween = null
                endCallback.run()
                transitionEndCallback = null
            }
        }
        Matrix.setIdentityM(this.scaleMatrix, 0)
        Matrix.setIdentityM(this.finalMatrix, 0)
        // Zero or negative progress leaves the identity, so no zoom is applied.
        if (p > 0.0f) {
            Matrix.scaleM(this.scaleMatrix, 0, 1.0f + p, 1.0f + p, 0.0f)
        }
        // finalMatrix = mvpMatrix × scaleMatrix, so the zoom acts on the quad before the crop
        // scaling, rotation and offset.
        Matrix.multiplyMM(
            this.finalMatrix,
            0,
            this.mvpMatrix,
            0,
            this.scaleMatrix,
            0
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(programHandle)
        GLES20.glUniformMatrix4fv(
            this.mvpLocation,
            1,
            false,
            this.finalMatrix,
            0
        )
        // Six indices make the two triangles of the quad from the element buffer still bound by
        // onSurfaceCreated.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_INT, 0)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        // Nothing is recomputed when the size is unchanged, and the transform waits until both
        // surface and video sizes are known, avoiding division by zero.
        if (surfaceWidth != width || surfaceHeight != height) {
            surfaceWidth = width
            surfaceHeight = height
            if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0) {
                // Same margins as setVideoSize: half the fraction of the video cut away on each
                // side. Example: surface 1080x1920, video 1920x1080 gives marginX = (1 − 0.5625 /
                // 1.778) / 2 ≈ 0.34.
                marginX =
                    (1.0f - (width.toFloat() / height.toFloat()) / (videoWidth.toFloat() / videoHeight.toFloat())) / 2.0f
                marginY =
                    (1.0f - (height.toFloat() / width.toFloat()) / (videoHeight.toFloat() / videoWidth.toFloat())) / 2.0f
                updateTransform()
            }
        }
        println("video onSurfaceChanged")
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // Blocks here until the player is prepared or has failed, because initialize() waits on
        // its semaphore.
        initialize()
        GLES20.glGenTextures(textureIds.size, this.textureIds, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0])
        programHandle =
            GlShaders.createProgram(
                GlShaders.loadShader(
                    context,
                    GLES20.GL_VERTEX_SHADER,
                    ShaderSources.vertexShader
                ), GlShaders.loadShader(
                    context,
                    GLES20.GL_FRAGMENT_SHADER,
                    ShaderSources.fragmentShader
                )
            )
        mvpLocation =
            GLES20.glGetUniformLocation(programHandle, "mvp")
        // Buffer 0 holds positions, 1 texture coordinates and 2 indices; sizes are element count
        // times 4 bytes.
        GLES20.glGenBuffers(this.bufferIds.size, this.bufferIds, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0])
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            vertexBuffer.capacity() * 4,
            vertexBuffer,
            GLES20.GL_STATIC_DRAW
        )
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[1])
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            texCoordBuffer.capacity() * 4,
            texCoordBuffer,
            GLES20.GL_STATIC_DRAW
        )
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferIds[2])
        GLES20.glBufferData(
            GLES20.GL_ELEMENT_ARRAY_BUFFER,
            indexBuffer.capacity() * 4,
            indexBuffer,
            GLES20.GL_STATIC_DRAW
        )
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        // Attribute 0 reads 2 position floats and attribute 1 reads 2 texture floats, each with an
        // 8-byte stride; the element buffer is left bound for glDrawElements.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0])
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[1])
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[2])
    }

    fun initialize() {
        if (initialized)
            return
        initialized = true
        // block to create player in ui thread
        val semaphore = Semaphore(0)
        // Quad corners in clip space ordered bottom-left, top-left, bottom-right, top-right;
        // indices 0,1,2 and 3,2,1 form its two triangles.
        val vertices = floatArrayOf(
            -1.0f,
            -1.0f,
            -1.0f,
            1.0f,
            1.0f,
            -1.0f,
            1.0f,
            1.0f
        )
        // Direct native-order buffers are what glBufferData reads; position(0) rewinds after put
        // so the upload starts at the first value.
        vertexBuffer =
            ByteBuffer.allocateDirect(vertices.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
        vertexBuffer.put(vertices).position(0)
        // The v coordinate is inverted relative to the positions (bottom corners get 1, top
        // corners 0).
        val texCoords = floatArrayOf(
            0.0f,
            1.0f,
            0.0f,
            0.0f,
            1.0f,
            1.0f,
            1.0f,
            0.0f
        )
        texCoordBuffer =
            ByteBuffer.allocateDirect(texCoords.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
        texCoordBuffer.put(texCoords).position(0)
        val indices = intArrayOf(0, 1, 2, 3, 2, 1)
        indexBuffer =
            ByteBuffer.allocateDirect(indices.size * 4)
                .order(ByteOrder.nativeOrder()).asIntBuffer()
        indexBuffer.put(indices).position(0)
        scratchIds = IntArray(1)
        bufferIds = IntArray(3)
        textureIds = IntArray(1)
        // Starts as the identity so the quad fills the screen unscaled until the video and surface
        // sizes are both known.
        mvpMatrix = floatArrayOf(
            1.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            1.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            1.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            1.0f
        )
        // The player is made once the buffers exist, as its prepared listener uses them.
        runInMain {
            player.setLooping(true)
            player.setScreenOnWhilePlaying(false)
            player.setOnPreparedListener {
                // create surface
                this.setVideoSize(videoWidth, videoHeight, rotation)
                this.attachSurface(player)
                // set default volume
                this.player.setVolume(0.0f, 0.0f)
                if (this.playing) {
                    it.start()
                }
                // let initialize() continue
                semaphore.release()
            }
            // Stores the raw size without swapping for rotation; only setVideoSize swaps.
            player.setOnVideoSizeChangedListener { _, width, height ->
                videoWidth = width
                videoHeight = height
            }
            player.setOnInfoListener { _, what, extra ->
                if (what == 10001) {
                    this@VideoWallpaperRenderer.rotation = extra
                    if (rotation <= 0) {
                        return@setOnInfoListener true
                    }
                    setVideoSize(videoWidth, videoHeight, rotation)
                }
                true
            }
            // A failed preparation lets initialize() continue too, with nothing to draw.
            player.setOnErrorListener { _, _, _ ->
                semaphore.release()
                true
            }
            this.player.setVolume(0.0f, 0.0f)
            try {
                // A failure here, such as an unreadable path, releases the semaphore so the GL
                // thread does not wait forever.
                this.player.setDataSource(context, Uri.fromFile(File(path)))
                this.player.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
                semaphore.release()
            }
        }
        // wait until the player is prepared or has failed
        semaphore.acquire()
    }

    /**
     * Each call releases the previous SurfaceTexture and hands the player a new Surface over a
     * fresh one.
     */
    fun attachSurface(player: VideoPlayer) {
        this.recreateSurfaceTexture()
        player.setSurface(Surface(surfaceTexture))
    }

    /**
     * For rotations that are odd multiples of 90 the dimensions are swapped, so 1920x1080 at 90
     * becomes 1080x1920 before the crop is computed. The transform is only updated once the
     * surface size is also known.
     */
    fun setVideoSize(width: Int, height: Int, rotation: Int) {
        var newVideoWidth = width
        var newVideoHeight = height
        if (rotation % 180 != 0) {
            val swapped = newVideoHeight
            newVideoHeight = newVideoWidth
            newVideoWidth = swapped
        }
        videoWidth = newVideoWidth
        videoHeight = newVideoHeight
        this.rotation = rotation
        if (surfaceWidth > 0 && surfaceHeight > 0 && newVideoWidth > 0 && newVideoHeight > 0) {
            marginX =
                (1.0f - (surfaceWidth.toFloat() / surfaceHeight.toFloat()) / (newVideoWidth.toFloat() / newVideoHeight.toFloat())) / 2.0f
            marginY =
                (1.0f - (surfaceHeight.toFloat() / surfaceWidth.toFloat()) / (newVideoHeight.toFloat() / newVideoWidth.toFloat())) / 2.0f
            updateTransform()
        }
    }

    companion object {}
    override fun onVisibilityChanged(visible: Boolean) {
    }
}
