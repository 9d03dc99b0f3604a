/*
 * Builds a plain View on the owner's context each time it is invoked.
 */
package com.mivozo.ishow

import android.view.View

private class ViewFactory(private val owner: WindowInsetsLayout): () -> View {
    override fun invoke(): View {
        return View(owner.context)
    }
}
