/*
 * Builds a zip whose info.json lists layers out of order and checks that WallpaperRenderer orders
 * them by index. The class of each layer is checked, along with the starting scale of the four
 * image layers. A lone JPEG must give a single image layer.
 */
package com.mivozo.ishow.wallpaper.render

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class WallpaperRendererTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes a blank 4x4 bitmap at quality 90, so both the zip entries and the JPEG decode as real
     * images.
     */
    private fun image(format: Bitmap.CompressFormat, out: java.io.OutputStream) =
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(format, 90, out)

    @Test
    fun aZipLoadsItsLayersInIndexOrderAndAJpegOne() {
        // Listed out of order: two backgrounds (index 0, isBg), a foreground, a mask, and the four effects.
        val info = """[{"index":3,"name":"fg.png","isMask":true},{"index":5,"type":1,"name":"2"},
            {"index":1,"name":"bg.png","isBg":true,"left":-0.1,"top":-0.2,"right":1.1,"bottom":1.2},
            {"index":2,"name":"fg.png","speed":50},{"index":6,"type":1,"name":"3","count":5,"pointSize":2},
            {"index":7,"type":1,"name":"4"},{"index":8,"type":1,"name":"7"},{"index":0,"name":"bg.png"}]"""
        val zip = File(app.filesDir, "w.zip")
        // Each image is stored once, though info.json names bg.png twice and fg.png twice.
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("info.json")); z.write(info.toByteArray())
            for (name in listOf("bg.png", "fg.png")) { z.putNextEntry(ZipEntry(name)); image(Bitmap.CompressFormat.PNG, z) }
        }
        val layers = WallpaperRenderer(app, zip.path).layers
        // Expected by index 0 to 8, with no index 4. The two bg.png entries come first. Index 2,
        // with a speed, is ParallaxImageLayer, and index 3, a mask, is ScaleImageLayer. The type 1
        // layers named 2, 3, 4 and 7 become EffectLayer, ParticleLayer, ShimmerLayer and
        // CircleLayer.
        assertEquals(
            listOf("ImageRenderer", "ImageRenderer", "ParallaxImageLayer", "ScaleImageLayer",
                "EffectLayer", "ParticleLayer", "ShimmerLayer", "CircleLayer"),
            layers.map { it.javaClass.simpleName })
        // Backgrounds load zoomed, the others at their own size.
        assertEquals(listOf(1.16f, 1.16f, 1f, 1f), layers.take(4).map { (it as ImageRenderer).scale })

        val jpeg = File(app.filesDir, "w.jpeg").apply { outputStream().use { image(Bitmap.CompressFormat.JPEG, it) } }
        // A .jpeg path is read as one image, with no info.json.
        assertEquals(listOf(ImageRenderer::class.java), WallpaperRenderer(app, jpeg.path).layers.map { it.javaClass })
    }
}
