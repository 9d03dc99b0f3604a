/*
 * Base Application that publishes itself, its channel metadata and its preferences through
 * companion fields, then sets up analytics and crash handling in onCreate. attachBaseContext fills
 * channel before onCreate passes it to UMConfigure.preInit. Full analytics start waits for the
 * acceptedProtocol preference: if it is already true, analytics start at once. Otherwise a
 * preference listener starts them when the value turns true, then unregisters. A default
 * uncaught-exception handler stores a flag in preferences and then hands the crash on to whichever
 * handler was installed before.
 */
package com.mivozo.ishow

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import com.bilibili.xpref.Xpref
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.mivozo.App
import com.mivozo.ishow.prefs.AppPreferences
import com.mivozo.threading.getMetaData
import com.mivozo.threading.isDebuggable
import io.flutter.FlutterInjector

abstract class IShowApplication : App(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        lateinit var iShowApp: IShowApplication
        lateinit var channel: String
        lateinit var sp: SharedPreferences

        private fun handleUncaughtException(app: IShowApplication, oldDefaultHandler: Thread.UncaughtExceptionHandler?,
                                                        thread: Thread, e: Throwable) {
            println("globale caught exception: "+e.message)
            e.printStackTrace()
            // commit writes synchronously, so the flag is stored before the crash is passed on.
            Xpref.getDefaultSharedPreferences(app).edit().putBoolean("lockscreen_finished", true).commit()
            Thread.sleep(500)
            oldDefaultHandler?.uncaughtException(thread, e)
        }
    }
    private var currentProcessName: String? = null
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if ("acceptedProtocol" == key) {
            // Reads the stored value, so a change to false leaves the listener registered.
            if (sp.getBoolean("acceptedProtocol", false)) {
                initUmeng()
                sp.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    /**
     * Both onCreate and the preference listener can reach initUmeng; this flag lets only the first
     * call run UMConfigure.init.
     */
    private var umengInitialized = false
    override fun attachBaseContext(base: Context?) {
        iShowApp = this
        super.attachBaseContext(base)
        channel = getMetaData("channel")
    }

    /**
     * Matches this process's pid against the running app processes and returns that process's
     * name, or null if none matches.
     */
    open fun getCurrentProcessName(): String? {
        val pid = Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == pid) {
                println("process:" + appProcess.processName)
                return appProcess.processName
            }
        }
        return null
    }

    fun initUmeng() {
        if (!umengInitialized) {
            umengInitialized = true
            println("UMLog start init")
            UMConfigure.init(this, "YOUR_UMENG_APPKEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET" )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Keeps the text after the last colon, e.g. "com.mivozo.ishow:push" gives "push", while a
        // name with no colon stays whole.
        currentProcessName = getCurrentProcessName()?.split(":")?.last()
        sp = Xpref.getDefaultSharedPreferences(this)
        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", channel)
        UMConfigure.setLogEnabled(isDebuggable())
        UMConfigure.setProcessEvent(true)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)

        // Only the process named exactly after the package, the main one, starts the Flutter
        // loader.
        if (getCurrentProcessName() == packageName) {
            FlutterInjector.instance().flutterLoader().startInitialization(this)
        }

        if (AppPreferences.instance.getBoolean("acceptedProtocol", false)) {
            initUmeng()
        } else {
            sp.registerOnSharedPreferenceChangeListener(this)
        }

        // Captured before replacing it, so the new handler can chain to it.
        val oldDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        val app = this
        Thread.setDefaultUncaughtExceptionHandler { t, e -> handleUncaughtException(app, oldDefaultHandler, t, e) }
    }
}
