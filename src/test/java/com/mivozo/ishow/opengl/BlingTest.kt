/*
 * Drives the bling texture through the plugin channel from a simulated Dart side. A zip holding an
 * info.json of two layers and one PNG is written to the cache directory, and createBling turns it
 * into a texture id. That same id then goes to pause, resume and dispose, and an id never created
 * must get an error back.
 */
package com.mivozo.ishow.opengl

import android.graphics.Bitmap
import com.mivozo.testing.Dart
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlingTest {

    private fun layeredZip(): String {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "bling.zip")
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("info.json"))
            // Layer 0 names bg.png, stored below; layer 1 has type 1 and no file of its own in the
            // zip.
            zip.write("""[{"name":"bg.png","index":0},{"name":"3","type":1,"index":1,"count":5,"pointSize":4}]""".toByteArray())
            zip.putNextEntry(ZipEntry("bg.png"))
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip)
        }
        return file.path
    }

    @Test
    fun createdTextureIsPausedResumedAndDisposedById() {
        val dart = Dart()
        // await() keeps idling the main looper until an answer arrives or 10 s pass; the value is
        // the texture id.
        val id = dart.call("iShowPlugin", "createBling", mapOf("zipFile" to layeredZip(), "width" to 64, "height" to 32)).await().value
        assertNotNull(id)
        for (method in listOf("pauseBling", "resumeBling", "disposeBling")) {
            assertEquals(method, true, dart.call("iShowPlugin", method, mapOf("textureId" to id)).value)
        }
    }

    @Test
    fun pausingAnUnknownTextureAnswersAnError() {
        // No texture with id 99 was created, so the call must answer with the "error" code rather
        // than true or no answer at all.
        val answer = Dart().call("iShowPlugin", "pauseBling", mapOf("textureId" to 99))
        assertTrue(answer.answered)
        assertFalse(answer.value == true)
        assertEquals("error", answer.errorCode)
    }
}
