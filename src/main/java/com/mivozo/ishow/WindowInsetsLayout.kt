/*
 * Frame layout that places its children below a spacer sized to the top system window inset, and
 * pads them for the side and bottom insets. It builds a vertical LinearLayout holding topSpace and
 * mFramelayout, and addView sends every child into mFramelayout. The companion keeps one insets
 * rect, the listener list and a flag. The first layout built listens for window insets, stores
 * them and notifies every registered layout. Each layout then applies them through setInsets, by
 * orientation and insetsGravity.
 */
package com.mivozo.ishow

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import com.mivozo.R

class WindowInsetsLayout : FrameLayout {
    /**
     * 0 shows only the top spacer, 1 only left, right and bottom padding, and 2 both; any other
     * value leaves the spacer and padding unchanged.
     */
    var insetsGravity: Int = 0
    val topSpace: View by lazy {
        View(context)
    }


    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.WindowInsetsLayout).apply {
                insetsGravity = getInt(R.styleable.WindowInsetsLayout_insetsGravity, 0)
            }.recycle()
        }
        topSpace.setBackgroundColor(Color.TRANSPARENT)

        // super.addView bypasses the override below, which would otherwise put the LinearLayout
        // inside mFramelayout.
        super.addView(mLinearLayout, 0, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // topSpace gets its layout params here, and setInsets later changes them in place.
        mLinearLayout.addView(topSpace, 0, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        mLinearLayout.addView(mFramelayout, 1, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Every instance joins the shared list, and leaves it while detached, so each inset change
        // re-applies its spacer and padding for the current orientation.
        listeners.add(insetsListener)
        // Only the first layout listens for window insets and passes them on to every registered layout
        if (!initialized) {
            setWillNotDraw(true)
            initialized = true
            listensForInsets = true
            // Inside this lambda the insets parameter shadows the companion field, hence
            // Companion.insets; consuming the insets keeps them from reaching child views.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                insets.apply {
                    Companion.insets.set(systemWindowInsetLeft, systemWindowInsetTop, systemWindowInsetRight, systemWindowInsetBottom)
                    listeners.forEach { it.onInsetsChanged(Companion.insets) }
                    this@WindowInsetsLayout.setWillNotDraw(!hasSystemWindowInsets())
                }.consumeSystemWindowInsets()
            }
        } else {
            // Later layouts apply the stored insets at once; before the first dispatch these are
            // all zero.
            setInsets(isLand)
        }
    }

    private val insetsListener = object : InsetsListener {
        override fun onInsetsChanged(insets: Rect) {
            setInsets(isLand)
        }
    }
    private var listensForInsets = false
    private val isLand get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The constructor already registered the listener, so it is added again only after a
        // detach removed it.
        if (!listeners.contains(insetsListener)) {
            listeners.add(insetsListener)
            setInsets(isLand)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        listeners.remove(insetsListener)
        // The next layout made listens for window insets in this one's place.
        if (listensForInsets) initialized = false
    }

    private val mLinearLayout: LinearLayout by lazy {
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
    }
    val mFramelayout: FrameLayout by lazy {
        FrameLayout(context)
    }

    /**
     * Portrait example with insetsGravity 2 and insets left 0, top 63, right 0, bottom 126:
     * topSpace becomes 63 px tall and the view gets bottom padding 126. Landscape hides topSpace
     * and clears padding whatever the gravity.
     */
    private fun setInsets(isLand: Boolean){
        if (isLand) {
            topSpace.visibility = GONE
            setPadding(0,0,0,0)
        } else {
            when (insetsGravity) {
                0 -> {
                    topSpace.visibility = VISIBLE
                    topSpace.layoutParams.height = insets.top
                    setPadding(0,0,0,0)
                }
                1 -> {
                    topSpace.visibility = GONE
                    insets.apply {
                        setPadding(left, 0, right, bottom)
                    }
                }
                2 -> {
                    topSpace.visibility = VISIBLE
                    topSpace.layoutParams.height = insets.top
                    insets.apply {
                        setPadding(left, 0, right, bottom)
                    }
                }
            }
        }
        // Makes the changed spacer height take effect, since editing layoutParams.height alone
        // does not trigger a new layout.
        requestLayout()
    }

    /**
     * The index is not passed on, so children are appended to mFramelayout in call order.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        mFramelayout.addView(child, params)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Reads the orientation from the new configuration rather than from resources.
        setInsets(newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    companion object {
        // Last known system window insets, shared by all layouts
        private val insets = Rect()
        private var initialized = false
        private val listeners = ArrayList<InsetsListener>()
    }

    interface InsetsListener {
        fun onInsetsChanged(insets: Rect)
    }

    /**
     * Shows only while topSpace is visible, that is in portrait with insetsGravity 0 or 2.
     */
    fun setStatusBarColor(@ColorInt color: Int) {
        topSpace.setBackgroundColor(color)
    }
}
