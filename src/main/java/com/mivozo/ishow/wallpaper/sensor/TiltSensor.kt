/*
 * Turns rotation-vector or gravity sensor readings into pitch and roll relative to a base captured
 * from the first event, clamped to ±45. onSensorChanged stores the latest parsed pair, and
 * update() smooths it with two SmoothFilters, invokes onChange when set and the change is visible,
 * and moves the base through a VectorTween. startListening and stopListening register and
 * unregister on the main thread, and a watchdog re-registers when events stop for over 500 ms.
 */
package com.mivozo.ishow.wallpaper.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.mivozo.App
import com.mivozo.threading.runInMain
import com.mivozo.threading.runInMainDelayed
import java.util.concurrent.Future
import kotlin.math.abs

class TiltSensor : SensorEventListener {
    companion object {
        const val MAX_TILT_ANGLE = 45.0;
    }

    private val tag = TiltSensor::class.java.simpleName

    private val sensorManager: SensorManager =
        App.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Null when the device has neither sensor; listening then never registers.
     */
    private val parser: SensorParser?

    private var calibrated: Boolean = false;


    private var startFuture: Future<Unit>? = null

    private var restartFuture: Future<Unit>? = null

    private var registered = false

    private var lastEventMillis: Long = 0

    var pitch: Double = 0.0
        private set

    var roll: Double = 0.0
        private set

    private var onChange: (() -> Unit)? = null

    init {
        parser = createParser()
        if (parser == null) {
            Log.e(tag, "Sensor No valid sensor available!")
        }
    }

    private fun createParser(): SensorParser? {
        return if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            Log.d(tag, "Sensor Using rotation vector")
            RotationVectorParser(App.app)
        } else if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            Log.d(tag, "Sensor Using gravity")
            GravityParser(App.app)
        } else
            null
    }

    private var lastAngles: DoubleArray = DoubleArray(2)
    /**
     * Reference angles subtracted from filtered readings; index 0 is roll, index 1 pitch.
     */
    private var baseAngles: DoubleArray = DoubleArray(2)
    private val vectorTween: VectorTween = VectorTween()
    private val pitchFilter: SmoothFilter = SmoothFilter()
    private val rollFilter: SmoothFilter = SmoothFilter()

    private var enabled: Boolean = true;

    /**
     * Time of the last movement over 0.5; starts at Long.MAX_VALUE so the elapsed difference is
     * negative and the base does not ease until a movement is seen.
     */
    private var lastEventTime: Long = Long.MAX_VALUE;

    private var sensorValues: DoubleArray = DoubleArray(2)


    /**
     * After the delay, if no event arrived within 500 ms the listener is torn down and
     * re-registered after 1 ms, otherwise it checks again in 1000 ms.
     */
    private fun scheduleWatchdog(delay: Long = 500) {
        restartFuture = runInMainDelayed(delay) {
            if (registered) {
                val diff = System.currentTimeMillis() - lastEventMillis;
                if (diff > 500) {
                    Log.d(tag, "Sensor listener restart by long time no event");
                    stopListening();
                    startListening(1);
                } else {
                    scheduleWatchdog(1000);
                }
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        lastEventMillis = System.currentTimeMillis()
        // parser is non-null here because registration only happens when it exists.
        sensorValues = parser!!.parse(event);
        hasEvent = true;
    }


    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // do nothing
    }

    private var hasEvent = false

    fun update() {
        // First event after reset or stop: the current reading becomes the base, so pitch and roll
        // start at zero.
        if (hasEvent && !calibrated) {
            lastAngles = sensorValues
            baseAngles = sensorValues
            pitchFilter.setValue(baseAngles[1]);
            rollFilter.setValue(lastAngles[0]);
            vectorTween.setRange(baseAngles, sensorValues);
            calibrated = true;
        }

        if (hasEvent) {
            val directionFactor = 1.0;
            val targetPitch = directionFactor * (pitchFilter.filter(sensorValues[1]) - baseAngles[1]);
            val targetRoll = directionFactor * (rollFilter.filter(sensorValues[0]) - baseAngles[0]);
            var changed = abs(targetPitch-pitch)>0.1||abs(targetRoll-roll)>0.1;
            pitch = targetPitch.coerceAtLeast(-MAX_TILT_ANGLE).coerceAtMost(MAX_TILT_ANGLE);
            roll = targetRoll.coerceAtLeast(-MAX_TILT_ANGLE).coerceAtMost(MAX_TILT_ANGLE);

            if (changed)
                onChange?.invoke();
            // Excess beyond the clamp moves the base, e.g. targetPitch 50 gives pitch 45 and
            // baseAngles[1] += 5, so tilting back responds at once.
            baseAngles[1] += (targetPitch - pitch) / directionFactor;
            baseAngles[0] += (targetRoll - roll) / directionFactor;
            // A reading change over 0.5 restarts the tween from the current base toward the raw
            // reading and resets the quiet timer.
            if (abs(lastAngles[0] - sensorValues[0]) > 0.5 || abs(lastAngles[1] - sensorValues[1]) > 0.5) {
                lastEventTime = System.currentTimeMillis();
                vectorTween.setRange(baseAngles, sensorValues);
            }
            lastAngles = sensorValues;
            // After 500 ms without such movement the base eases toward the reading, so pitch and
            // roll drift back toward zero.
            if (System.currentTimeMillis() - lastEventTime > 500) {
                baseAngles = vectorTween.interpolate();
            }
        }
    }

    fun reset() {
        hasEvent = false
        calibrated = false
        pitch = 0.0
        roll = 0.0
    }

    /**
     * Registers at UI rate when enabled, otherwise normal rate; a failed registration retries
     * every 500 ms.
     */
    fun startListening(delay: Long = 500) {
        startFuture = runInMainDelayed(delay) {
            if (!registered && parser != null) {
                lastEventMillis = System.currentTimeMillis()
                if (sensorManager.registerListener(
                        this,
                        parser.getSensor(),
                        if (enabled) SensorManager.SENSOR_DELAY_UI else SensorManager.SENSOR_DELAY_NORMAL
                    )
                ) {
                    Log.d(tag, "Sensor listener started!")
                    registered = true
                    scheduleWatchdog(500);
                } else {
                    Log.d(
                        tag,
                        "Sensor listener start delayed by registerListener return false"
                    )
                    startListening(500)
                }
            }
        }
    }

    fun stopListening() {
        // Pending start and watchdog tasks are cancelled first, and clearing the state makes the
        // next event recalibrate.
        startFuture?.cancel(false)
        restartFuture?.cancel(false)

        runInMain {
            if (registered) {
                sensorManager.unregisterListener(this)
                Log.d(tag, "Sensor listener stopped!")
            }

            registered = false
            hasEvent = false
            calibrated = false
            pitch = 0.0
            roll = 0.0
        }
    }

    /**
     * Only affects the sampling rate chosen at the next registration.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled;
    }


}
