/*
 * Turns accelerometer readings into onChange dispatches of a float array. setEnabled and
 * setRunning each store a flag and call update, which registers the listener at game rate only
 * while both flags are true and unregisters it otherwise; listening remembers the registration, so
 * repeated calls that leave the combined state unchanged do nothing.
 */
package sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import core.ContextHolder
import rs.lib.mp.event.Signal

/**
 * Listens to the accelerometer while enabled and running; onChange carries the [x, y, z] values
 * (the landscape's parallax follows them).
 */
class AccelerometerController {
    val onChange = Signal<Any?>()
    private var enabled = false
    private var running = false
    private var listening = false
    private val sensorManager: SensorManager? by lazy {
        ContextHolder.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    }
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // The copy gives each dispatch its own array, so a listener may keep it without later
            // readings overwriting it.
            onChange.dispatch(event.values.copyOf())
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        update()
    }

    fun setRunning(value: Boolean) {
        running = value
        update()
    }

    private fun update() {
        val on = enabled && running
        // Example: enabled true, then running true registers once; a second setRunning(true)
        // returns here.
        if (on == listening) return
        // Without a sensor manager or an accelerometer, nothing registers and listening stays
        // unchanged, so a later call tries again.
        val manager = sensorManager ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        listening = on
        if (on) manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME) else manager.unregisterListener(listener)
    }
}
