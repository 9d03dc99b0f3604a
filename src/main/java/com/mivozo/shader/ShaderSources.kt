/*
 * Holds the two GLSL sources for drawing a video frame. The vertex shader transforms position by
 * the mvp matrix and passes texCoord on; the fragment shader samples frame at that coordinate.
 */
package com.mivozo.shader

/**
 * The video's shaders: the frame comes from a SurfaceTexture, so it is sampled as an external
 * texture. GlShaders binds "position" to attribute 0 and "texCoord" to 1.
 */
object ShaderSources {
    const val vertexShader =
        "uniform mat4 mvp;attribute vec4 position;attribute vec2 texCoord;varying vec2 vTexCoord;void main() {  gl_Position = mvp * position;  vTexCoord = texCoord;}"

    const val fragmentShader =
        "#extension GL_OES_EGL_image_external : require\nprecision mediump float;uniform samplerExternalOES frame;varying vec2 vTexCoord;void main() {  gl_FragColor = texture2D(frame, vTexCoord);}"
}
