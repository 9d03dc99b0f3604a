/*
 * Robolectric tests for two layouts. WindowInsetsLayout wraps its children in an inner frame and
 * reads its insetsGravity attribute. Depending on that value, it turns the top system-window inset
 * into the height of a top spacer, turns the side and bottom insets into padding, or does both,
 * and in landscape it drops to no insets. Only one instance receives insets at a time, and the
 * others made later still take the values it stored. NinePatchPaddingFrameLayout moves a
 * nine-patch background into a border drawn across its full bounds and takes the patch's padding
 * as its own.
 */
package com.mivozo.ishow

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import android.view.View
import android.view.View.GONE
import android.view.View.MeasureSpec
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.mivozo.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun inflate(gravity: String) =
        WindowInsetsLayout(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.insetsGravity, gravity).build())
    private fun WindowInsetsLayout.state() =
        listOf(topSpace.visibility, topSpace.layoutParams.height, paddingLeft, paddingTop, paddingRight, paddingBottom)

    @Test
    fun windowInsetsLayoutPlacesInsetsByGravity() {
        // Only the first layout made listens for insets: make this test's first one that layout
        WindowInsetsLayout::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        val spacer = inflate("0")
        val child = View(ctx).also { spacer.addView(it) }
        // Children added to the layout end up in its inner frame, not as its direct children.
        assertSame(spacer.mFramelayout, child.parent)
        ViewCompat.dispatchApplyWindowInsets(spacer, WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(5, 72, 7, 9)).build())
        // Gravity 0 uses only the top inset: the spacer is shown at 72 and there is no padding.
        assertEquals(listOf(VISIBLE, 72, 0, 0, 0, 0), spacer.state())
        // Gravity 1 is made later and never dispatched to, yet it takes the stored insets. Its
        // spacer is hidden at wrap_content, with padding of 5 left, 7 right and 9 bottom, and none
        // on top.
        assertEquals(listOf(GONE, WRAP_CONTENT, 5, 0, 7, 9), inflate("1").state())
        val both = inflate("2")
        // Gravity 2 takes both: the spacer at 72 plus the side and bottom padding.
        assertEquals(listOf(VISIBLE, 72, 5, 0, 7, 9), both.state())
        both.dispatchConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // In landscape the spacer hides and the padding drops to zero, though the spacer's height
        // stays 72.
        assertEquals(listOf(GONE, 72, 0, 0, 0, 0), both.state())
    }

    @Test
    fun insetsReachTheLiveLayoutsInTheirOrientation() {
        // The static flag outlives the previous test, so it is reset here as well.
        WindowInsetsLayout::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        fun insets(layout: WindowInsetsLayout, top: Int) =
            ViewCompat.dispatchApplyWindowInsets(layout, WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, top, 0, 0)).build())
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val gone = inflate("0").also { first.get().setContentView(it) }
        insets(gone, 40)
        // Destroying the first activity is what lets the next layout made become the one that
        // listens.
        first.pause().stop().destroy()
        // The first screen is gone: the next layout made listens, and the old one no longer follows.
        val next = Robolectric.buildActivity(Activity::class.java).setup()
        val live = inflate("0").also { next.get().setContentView(it) }
        insets(live, 60)
        assertEquals(listOf(VISIBLE, 60, 0, 0, 0, 0), live.state())
        // The old layout keeps its 40, and the 60 never reaches it.
        assertEquals(40, gone.topSpace.layoutParams.height)
        // An inset change in landscape keeps the landscape arrangement.
        RuntimeEnvironment.setQualifiers("+land")
        // The +land qualifier puts the configuration in landscape, so the 70 inset leaves the
        // spacer hidden with its height still at 60.
        insets(live, 70)
        assertEquals(listOf(GONE, 60, 0, 0, 0, 0), live.state())
    }

    @Test
    fun ninePatchBackgroundBecomesBorderAndPadding() {
        // The Rect is the patch's padding, and the frame should take it as its own.
        val patch = NinePatchDrawable(ctx.resources, Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888), ByteArray(32), Rect(4, 6, 8, 10), null)
        val frame = NinePatchPaddingFrameLayout(ctx, null).apply { background = patch }
        frame.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY))
        frame.layout(0, 0, 100, 50)
        // After layout the background has been removed and kept as border, with its padding
        // applied to the frame.
        assertNull(frame.background)
        assertSame(patch, frame.border)
        assertEquals(listOf(4, 6, 8, 10), listOf(frame.paddingLeft, frame.paddingTop, frame.paddingRight, frame.paddingBottom))
        frame.draw(Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)))
        // Drawing sizes the border to the whole 100 by 50 frame, not to the area inside the
        // padding.
        assertEquals(Rect(0, 0, 100, 50), patch.bounds)
    }
}
