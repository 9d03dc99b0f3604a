/*
 * Turns shader source into a GL shader id, and two such ids into a linked program. Each logs the
 * info log when its status query reports failure. Both need a thread with a current GL context.
 */
package com.mivozo.ishow.wallpaper

import android.content.Context
import android.opengl.GLES20
import android.util.Log

/**
 * Compiles and links GL ES 2 programs. A failure is logged and the id is returned anyway, so the
 * caller draws nothing rather than stopping.
 */
object GlShaders {
    private const val TAG = "GlShaders"

    fun loadShader(context: Context, type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // status[0] is 0 (GL_FALSE) when compilation failed; the info log says why.
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
        }
        return shader
    }

    /**
     * Attribute 0 is "position" and 1 "texCoord", bound before linking, as VideoWallpaperRenderer
     * feeds them by index.
     */
    fun createProgram(vertexShader: Int, fragmentShader: Int): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        // Attribute bindings take effect only at link time, so they must come before
        // glLinkProgram.
        GLES20.glBindAttribLocation(program, 0, "position")
        GLES20.glBindAttribLocation(program, 1, "texCoord")
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(TAG, "link failed: ${GLES20.glGetProgramInfoLog(program)}")
        }
        return program
    }
}
