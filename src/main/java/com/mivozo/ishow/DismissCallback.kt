/*
 * Turns every outcome of a keyguard dismiss request (cancelled, failed or succeeded) into a log
 * line followed by the same optional callback, so callers continue whatever the result.
 */
package com.mivozo.ishow

import android.app.KeyguardManager

class DismissCallback(private val callback: (()->Unit)?): KeyguardManager.KeyguardDismissCallback() {
    override fun onDismissCancelled() {
        super.onDismissCancelled()
        println("onDismissCancelled")
        callback?.invoke()
    }

    override fun onDismissError() {
        super.onDismissError()
        println("onDismissError")
        callback?.invoke()
    }

    override fun onDismissSucceeded() {
        super.onDismissSucceeded()
        println("onDismissSucceeded")
        callback?.invoke()
    }
}
