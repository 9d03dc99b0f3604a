/*
 * Base activity for a lock screen that is dismissed by swiping up. Every touch passes through
 * dispatchTouchEvent, which records velocity, drags touchView upward with the finger and, on
 * release, hands the total offset to settleSwipe. settleSwipe animates the view either off the top
 * or back to rest, and may then finish the activity. The "lockscreen_finished" flag in Xpref's
 * default preferences is set false in onCreate and true on a confirmed swipe, in onStop when the
 * process is no longer foreground, and in onDestroy. While the screen is on, onStart and onResume
 * ask for a non-secure keyguard to be dismissed.
 */
package com.mivozo.ishow

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bilibili.xpref.Xpref
import com.umeng.analytics.MobclickAgent
import com.mivozo.ishow.prefs.AppPreferences
import com.mivozo.threading.runInMain

import java.util.concurrent.Future

abstract class SwipeLockscreenActivity : AppCompatActivity() {

    private var downX: Float = 0f
    private var downY: Float = 0f
    private var rawX: Float = 0f
    private var rawY: Float = 0f
    /**
     * Obtained on the first event of a gesture and recycled on up or cancel, so each gesture
     * measures only its own movement.
     */
    private var velocityTracker: VelocityTracker? = null

    /**
     * Must be assigned before the first move event, because translateTouchView reads it and an
     * unset lateinit throws.
     */
    lateinit var touchView: View
    private var screenWidth: Float = 0f
    private var screenHeight: Float = 0f

    private var pendingTask: Future<Any>? = null


    private fun trackVelocity(event: MotionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(event)
    }

    /**
     * Units of 1000 give pixels per second, and the sign is dropped, so -3000 becomes 3000. During
     * a move the tracker is never null, because dispatchTouchEvent calls trackVelocity first.
     */
    private fun getAbsVelocityY(): Int {
        velocityTracker?.computeCurrentVelocity(1000)
        return Math.abs(velocityTracker?.yVelocity!!.toInt())
    }

    /**
     * Scales by the display density and truncates: at density 2.0, 2500 dp becomes 5000 px.
     */
    open fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.displayMetrics).toInt()
    }

    private fun translateTouchView(y: Int) {
        // Positive offsets are held at zero, so the view never moves below its resting position.
        touchView.translationY = Math.min(y, 0).toFloat()
    }

    private fun recycleVelocityTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Only upward totals animate. A zero or downward total leaves the view at rest, because
     * translateTouchView already held it at zero. A swipe completes when it was fast or covered
     * more than 30% of the screen height: with a height of 2000, -700 (0.35) completes, while a
     * slow -500 (0.25) springs back.
     */
    private fun settleSwipe(totalMoveY: Float, velocityComplete: Boolean) {
        if (totalMoveY < 0) {
            val swipeComplete = velocityComplete || Math.abs(totalMoveY / screenHeight) > 0.3
            val yDest = if (swipeComplete) -touchView.height.toFloat() else 0f
            // Starting at totalMoveY matches the current translation, since negative offsets are
            // applied unclamped during the drag.
            val animation = ObjectAnimator.ofFloat(touchView, "translationY", totalMoveY, yDest)
            animation.duration = 250
            animation.addListener(object : Animator.AnimatorListener {
                // The analytics event fires on every settle, including spring-backs. Finishing
                // also needs confirmSwipeFinish to agree, so an override returning false leaves
                // the activity open with the view animated away.
                override fun onAnimationEnd(animator: Animator) {
                    MobclickAgent.onEvent(this@SwipeLockscreenActivity, "lockscreen_swiped")
                    if (swipeComplete && confirmSwipeFinish()) {
                        Xpref.getDefaultSharedPreferences(this@SwipeLockscreenActivity).edit()
                                .putBoolean("lockscreen_finished", true).apply()
                        finish()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
            animation.start()
        }
    }

    /**
     * Reset on down and latched once any move exceeds the speed threshold, so a fast flick that
     * slows before release still completes.
     */
    private var swipeCompleted = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        trackVelocity(event)
        when (event.action) {
            (MotionEvent.ACTION_DOWN) -> {
                downX = event.rawX
                downY = event.rawY
                swipeCompleted = false
            }
            MotionEvent.ACTION_MOVE -> {
                rawX = event.rawX
                rawY = event.rawY
                val yDest = (rawY - downY).toInt()
                // Both sides are in pixels per second: the 2500 dp/s threshold is converted with
                // the current density.
                if (getAbsVelocityY() > dpToPx(2500f)) {
                    swipeCompleted = true
                }
                translateTouchView(yDest)
            }
            (MotionEvent.ACTION_UP), (MotionEvent.ACTION_CANCEL) -> {
                recycleVelocityTracker()
                // Measured from the down position to the final event, not from the last move.
                val totalMoveY = event.rawY - downY
                settleSwipe(totalMoveY, swipeCompleted)
            }
        }
        // Events are always passed on, so child views still receive touches during a swipe.
        return super.dispatchTouchEvent(event)
    }

    private val keyguardManager by lazy {
        getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    }

    val powerManager: PowerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }

    open fun confirmSwipeFinish(): Boolean {
        AppPreferences.instance.putBoolean("lockscreen_activity_finished", true)
        return true
    }

    /**
     * Screen size is read once here. settleSwipe divides by screenHeight, so it must be set before
     * any gesture ends.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        screenHeight = resources.displayMetrics.heightPixels.toFloat()

        Xpref.getDefaultSharedPreferences(this).edit()
                .putBoolean("lockscreen_finished", false).apply()
    }

    /**
     * Finds this process by matching its pid against the running processes; returns null when no
     * entry matches.
     */
    fun getCurrentProcessName(): String? {
        val pid = android.os.Process.myPid()
        val mActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (appProcess in mActivityManager.runningAppProcesses) {
            if (appProcess.pid == pid) {
                println("process:" + appProcess.processName)
                return appProcess.processName
            }
        }
        return null
    }

    /**
     * If the name lookup fails, it falls back to "<package>:lockscreen". Foreground, visible and
     * both top-sleeping importances all count as in foreground; a null process list gives false.
     */
    fun isAppInForeground(): Boolean {
        // 获取Activity管理器
        val activityManager = applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var mProcessName = getCurrentProcessName()

        if (mProcessName == null) {
            mProcessName = "${applicationContext.packageName}:lockscreen"
        }

        // 获取Android设备中所有正在运行的App
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false

        val isOnForeground = runningAppProcesses
                .any {
                    it.processName == mProcessName
                            && (it.importance == IMPORTANCE_FOREGROUND
                            || it.importance == IMPORTANCE_VISIBLE
                            // top sleeping (API 28+)
                            || it.importance == IMPORTANCE_TOP_SLEEPING
                            // top sleeping before API 28
                            || it.importance == IMPORTANCE_TOP_SLEEPING_PRE_28)
                }

        return isOnForeground
    }

    fun isScreenOn(): Boolean {
        return powerManager.isScreenOn
    }

    /**
     * The flag is set on every destruction, whether or not a swipe finished the activity.
     */
    override fun onDestroy() {
        println("SwipBackActivity onDestroy")
        Xpref.getDefaultSharedPreferences(this).edit()
                .putBoolean("lockscreen_finished", true).apply()
        super.onDestroy()
    }

    /**
     * Cancels without interrupting a task that has already started, then drops the reference.
     */
    override fun onPause() {
        super.onPause()
        println("SwipBackActivity onPause")
        pendingTask?.cancel(false)
        pendingTask = null
    }

    override fun finish() {
        println("SwipBackActivity finish")
        super.finish()
    }

    /**
     * The dismissal is requested before super.onResume. Together with onStart, a normal start
     * makes this request twice.
     */
    override fun onResume() {
        println("SwipBackActivity onResume: isScreenOn ${isScreenOn()}")
        if (isScreenOn()) {
            dismissKeyguardThen()
        }
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        println("SwipBackActivity onStart: isScreenOn ${isScreenOn()}")
        if (isScreenOn()) {
            dismissKeyguardThen()
        }
    }

    /**
     * Runs through runInMain. The callback runs at once when the keyguard is unlocked or secure,
     * or below API 26. Otherwise it waits for DismissCallback, which calls it on whatever outcome
     * the system reports.
     */
    fun dismissKeyguardThen(callback: (()->Unit)? = null) = runInMain{
        if (keyguardManager.isKeyguardLocked) {
            if (!keyguardManager.isKeyguardSecure && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, DismissCallback(callback))
            }
            else {
                callback?.invoke()
            }
        }
        else {
            callback?.invoke()
        }
    }

    /**
     * Checked before super.onStop: when the process is no longer at a foreground-like importance,
     * the activity marks itself finished and closes.
     */
    override fun onStop() {
        val isOnForeground = isAppInForeground()
        println("SwipBackActivity onStop isOnForeground: $isOnForeground")
        if (!isOnForeground) {
            Xpref.getDefaultSharedPreferences(this).edit()
                    .putBoolean("lockscreen_finished", true).apply()
            finish()
        }
        super.onStop()
    }

}
