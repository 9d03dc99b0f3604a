/*
 * Lifecycle callbacks that store, per activity, the elapsedRealtime of its latest create, start or
 * resume in App.activityStartTimes, and keep App.currentActivity pointing at the resumed
 * AppCompatActivity.
 */
package com.mivozo

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import com.mivozo.App.Companion.activityStartTimes
import com.mivozo.App.Companion.currentActivity

class LifecycleTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStartTimes[activity] = SystemClock.elapsedRealtime()
    }

    override fun onActivityStarted(activity: Activity) {
        activityStartTimes[activity] = SystemClock.elapsedRealtime()
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is AppCompatActivity) {
            currentActivity = activity
        }
        activityStartTimes[activity] = SystemClock.elapsedRealtime()
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // The check matters because a new activity resumes before the previous one stops; clearing
        // without it would drop the new current activity.
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Removes the entry at once instead of waiting for the weak key to be collected.
        activityStartTimes.remove(activity)
    }

}
