/*
 * Builds a new vertically stacked LinearLayout on the owner's context each time it is invoked.
 */
package com.mivozo.ishow

import android.widget.LinearLayout

private class LinearLayoutFactory(private val owner: WindowInsetsLayout): () -> LinearLayout {
    override fun invoke(): LinearLayout {
        return LinearLayout(owner.context).also {
            it.orientation = LinearLayout.VERTICAL
        }
    }
}
