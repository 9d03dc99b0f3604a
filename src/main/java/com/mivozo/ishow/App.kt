package com.mivozo.ishow

import android.content.Context

class App : IShowApplication() {
    companion object {
        lateinit var instance: App
    }

    /**
     * Set before super so code running during base attachment can already read instance.
     */
    override fun attachBaseContext(base: Context?) {
        instance = this
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
