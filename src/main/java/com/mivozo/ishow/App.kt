package com.mivozo.ishow

import android.content.Context

class App : IShowApplication() {
    companion object {
        lateinit var instance2: App
    }

    /**
     * Set before super so code running during base attachment can already read instance2.
     */
    override fun attachBaseContext(base: Context?) {
        instance2 = this
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
