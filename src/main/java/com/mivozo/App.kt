/*
 * Process-wide Application: attachBaseContext installs MultiDex, stores itself in the companion's
 * app and, on Android P and later, gives each non-main process a WebView directory suffix;
 * onCreate registers LifecycleTracker, which keeps currentActivity and activityStartTimes up to
 * date.
 */
package com.mivozo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.multidex.MultiDex
import java.util.WeakHashMap

open class App: Application() {

    companion object {
        /**
         * Assigned in attachBaseContext, so reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: Application

        var currentActivity: AppCompatActivity? = null
        val activityStartTimes = WeakHashMap<Activity, Long>()

        private val prefs: SharedPreferences by lazy {
            app.getSharedPreferences("app_default", Context.MODE_PRIVATE)
        }

    }


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)

        MultiDex.install(this)

        app = this

        // Each extra process needs its own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            val packageName = packageName
            if (packageName != processName) {
                // For example "com.mivozo:push" yields the suffix "push"; a name with no colon is
                // used whole.
                val split = processName.split(":")
                if (split.size > 1) {
                    WebView.setDataDirectorySuffix(split[1])
                } else {
                    WebView.setDataDirectorySuffix(processName)
                }
            }
        }
    }


    override fun onCreate() {
        super.onCreate()

        registerActivityLifecycleCallbacks(LifecycleTracker())
    }

}
