/*
 * Builds a new FrameLayout on the owner's context each time it is invoked.
 */
package com.mivozo.ishow

import android.widget.FrameLayout

private class FrameLayoutFactory(private val owner: WindowInsetsLayout): () -> FrameLayout {
    override fun invoke(): FrameLayout {
        return FrameLayout(owner.context)
    }
}
