/*
 * Shows the lock-screen video full screen over the keyguard. The content is made in onCreate,
 * loaded or continued on each resume, held on pause and freed on destroy, each step through the
 * same LockscreenContent.
 */
package com.mivozo.ishow

import android.os.Bundle
import com.mivozo.ishow.lockscreen.LockscreenContent
import com.mivozo.ishow.lockscreen.LockscreenContentFactory
import com.mivozo.ishow.prefs.AppPreferences

/**
 * The lock screen shown over the keyguard: the key_lockscreen video, muted, swiped up to leave.
 */
class LockscreenActivity : SwipeLockscreenActivity() {

    private lateinit var content: LockscreenContent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory builds the content; its view becomes both the base class's touchView and the
        // whole screen.
        content = LockscreenContentFactory.create(this)
        touchView = content.view
        setContentView(touchView)
        content.mute()
    }

    override fun onResume() {
        super.onResume()
        // Loads the video the first time and goes on from where onPause held it afterwards.
        content.playVideo(AppPreferences.instance.getString("key_lockscreen", null))
    }

    override fun onPause() {
        content.pause()
        super.onPause()
    }

    override fun onDestroy() {
        content.release()
        super.onDestroy()
    }
}
