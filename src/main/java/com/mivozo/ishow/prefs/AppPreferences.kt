/*
 * Gives the app one SharedPreferences, obtained through Xpref for the application context, with
 * typed getters and setters and a lockscreen_enable flag that defaults to false.
 */
package com.mivozo.ishow.prefs

import android.content.Context
import android.content.SharedPreferences
import com.bilibili.xpref.Xpref
import com.mivozo.ishow.IShowApplication

class AppPreferences private constructor() {

    private val context = IShowApplication.iShowApp

    companion object {
        /**
         * Built on first access, so IShowApplication.iShowApp must already be set by then.
         */
        val instance by lazy { AppPreferences() }
    }

    var preferences: SharedPreferences = Xpref.getDefaultSharedPreferences(context)
        private set

    fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)

    fun getInt(key: String, defValue: Int) = preferences.getInt(key, defValue)

    fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)

    fun getString(key: String, defValue: String?) = preferences.getString(key, defValue)

    fun isLockscreenEnabled() = getBoolean("lockscreen_enable", false)

    /**
     * Every setter writes with apply(), which does not wait for the write to finish and returns
     * Unit.
     */
    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun setLockscreenEnabled(value: Boolean) = putBoolean("lockscreen_enable", value)
}
