/*
 * Checks the Vivo helpers against system properties, the build brand and two OemProvider instances
 * registered under two authorities. The first test sets ro.vivo.os.build.display.id and
 * ro.vivo.rom.version through Robolectric's shadows and checks which strings count. The second
 * fills provider rows between calls, so each assertion sees only the state set just before it.
 * That test ends by checking that every cursor handed out was closed.
 */
package com.mivozo.ishow.device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class VivoTest {
    /** Stands for the OEM's permission provider: rows of "currentstate" per path. */
    class OemProvider : ContentProvider() {
        /**
         * Rows to answer, keyed by URI path. A path missing here makes query return null, while an
         * empty list gives a cursor with no rows; the tests use both.
         */
        val states = HashMap<String, List<Int>>()
        /**
         * Every cursor query has returned, kept so the last assertion can check that each one was
         * closed.
         */
        val cursors = ArrayList<MatrixCursor>()
        /**
         * Projection, selection, arguments and sort order are all ignored; only the path picks the
         * rows.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            states[uri.path]?.let { rows -> MatrixCursor(arrayOf("currentstate")).apply { rows.forEach { addRow(arrayOf(it)) } } }?.also { cursors += it }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun versionAndRomParsing() {
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "Funtouch OS_3.1")
        assertTrue(Vivo.isFuntouchOS() && Vivo.isNeedBackpopPermission())
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "PD1616_3.0")
        assertFalse(Vivo.isFuntouchOS() || Vivo.isNeedBackpopPermission())
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "PD1616")
        // With no "_" part to read a number from, the expected version is 0.
        assertEquals(0f, Vivo.getOsVersion())

        ShadowBuild.setBrand("vivo")
        // Expected: case is ignored, 2.5 and above needs the permission and 2.4 does not, while
        // "rom_3" with no decimal part and an "os_" prefix both give false.
        for ((rom, need) in listOf("ROM_3.0" to true, "rom_2.5" to true, "rom_2.4" to false, "rom_3" to false, "os_3.0" to false)) {
            ShadowSystemProperties.override("ro.vivo.rom.version", rom)
            // The ROM string is the assertion message, so a failure names its case.
            assertEquals(rom, need, Vivo.isVivoNeedApplyFloatWindowPermission())
        }
        // Any other brand gives false, whatever the ROM version says.
        ShadowBuild.setBrand("other")
        assertFalse(Vivo.isVivoNeedApplyFloatWindowPermission())
    }

    @Test
    fun permissionQueriesReadTheProviders() {
        val ctx = RuntimeEnvironment.getApplication()
        // With neither provider registered, both checks answer false.
        assertFalse(Vivo.checkLockedScreenDisplayPermission(ctx) || Vivo.checkStartBgActivityPermission(ctx))
        val secure = Robolectric.setupContentProvider(OemProvider::class.java, "com.iqoo.secure.provider.secureprovider")
        // A currentstate of 0 counts as granted.
        secure.states["/control_locked_screen_action"] = listOf(0)
        assertTrue(Vivo.checkLockedScreenDisplayPermission(ctx))
        val manager = Robolectric.setupContentProvider(OemProvider::class.java, "com.vivo.permissionmanager.provider.permission")
        manager.states["/control_locked_screen_action"] = listOf(1)
        // Once the permission manager provider exists, its 1 wins over the secure provider's 0.
        assertFalse(Vivo.checkLockedScreenDisplayPermission(ctx))
        // An empty cursor counts as not granted.
        manager.states["/start_bg_activity"] = listOf()
        assertFalse(Vivo.checkStartBgActivityPermission(ctx))
        manager.states["/start_bg_activity"] = listOf(0)
        assertTrue(Vivo.checkStartBgActivityPermission(ctx))
        // Auto start reads one provider or the other, and closes what it read.
        secure.states["/forbidbgstartappslist"] = listOf(1)
        // Only the secure provider has an auto start row here, and its 1 means not allowed.
        assertFalse(Vivo.checkAutoStartPermission(ctx, true))
        manager.states["/bg_start_up_apps"] = listOf(0)
        // Once the manager provider has a row, its 0 decides and the answer turns true.
        assertTrue(Vivo.checkAutoStartPermission(ctx, true))
        // This covers the cursors of both providers from every query above.
        assertTrue((manager.cursors + secure.cursors).all { it.isClosed })
    }
}
