/*
 * Takes a nine-patch background off the view on first measure, applies its padding to the children
 * and draws it as a border instead. onMeasure moves the drawable into border and clears
 * background, so later measures skip that step. dispatchDraw then stretches border over the full
 * size before the children, so they paint on top.
 */
package com.mivozo.ishow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import android.util.AttributeSet
import android.widget.FrameLayout

class NinePatchPaddingFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var border: NinePatchDrawable? = null

    override fun dispatchDraw(canvas: Canvas) {
        border?.setBounds(0, 0, width, height)
        border?.draw(canvas)
        super.dispatchDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (background != null && (background is NinePatchDrawable)) {
            border = background as NinePatchDrawable
            val padding = Rect();
            border!!.getPadding(padding);
            // Replaces any padding set earlier, such as from XML.
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
            background = null;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
