/*
 * Simulates a damped spring that swings a display object's rotation toward a target angle given in
 * degrees. Setters raise needsUpdate, and updateTicker keeps the timer running only while the
 * stick is enabled and needs updating. Each tick runs one step() and pushes the angle to the
 * object as radians. step() stops the timer once the motion settles.
 */
package app.stick

import timer.CountdownTimer
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.event.SignalListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

class VerticalStick(displayObject: DisplayObject?) {
    @JvmField
    var maxAngle = 90f
    var displayObject: DisplayObject? = displayObject
        set(value) {
            field = value
            applyAngle()
        }

    /**
     * The property setter already compiles to setDisplayObject, so this function needs another JVM
     * name to avoid a signature clash.
     */
    @JvmName("setDisplayObjectValue")
    fun setDisplayObject(value: DisplayObject?) {
        displayObject = value
    }

    private var needsUpdate = false
    private val timeStep = 0.04f // in seconds
    /**
     * The interval is 40 ms scaled by DebugFlags.timeScale, for example 80 ms at a scale of 2.
     */
    private val ticker = CountdownTimer((max(0f, timeStep * 1000) * DebugFlags.timeScale).toLong())
    private var name: String? = null
    private var targetAngle = 0f
    private var angle = 0f
    private var previousAngle = 0f
    private var stiffness = 1f
    private var damping = 0.8f
    private val changeEvent = Signal<Any?>()
    private var disposed = false

    private val tickListener: SignalListener = object: SignalListener {
        override fun onEvent(event: Any?) {
            tick(event as Event?)
        }

        fun tick(e: Event?) {
            if (disposed) {
                Logger.warn("VerticalStick.tick(), the object is already disposed")
                return
            }
            step()
            applyAngle()
        }
    }

    private var enabled = false

    init {
        ticker.signal.add(tickListener)
        enabled = true
        updateTicker()
    }

    fun dispose() {
        ticker.signal.removeListener(tickListener)
        ticker.stop()
        disposed = true
    }

    fun reset() {
        setAngle(0f)
        // Making previousAngle equal to angle zeroes the speed. targetAngle is kept, so a running
        // ticker swings the stick back toward it.
        previousAngle = angle
        applyAngle()
    }

    fun setTargetAngle(angle: Float) {
        if (targetAngle == angle) return
        targetAngle = angle
        needsUpdate = true
        updateTicker()
    }

    private fun setAngle(angle: Float) {
        if (this.angle == angle) return
        this.angle = angle
        changeEvent.dispatch(null)
    }

    private fun step() {
        val targetForce = computeForce()
        val speed = angle - previousAngle
        val acceleration = targetForce * timeStep * timeStep
        // Speed is the last angle change, and acceleration is the force times 0.0016. For example,
        // angle 0, previous 0, target 90 and stiffness 1 give a force of 90, an acceleration of
        // 0.144 and a new angle of 0.144.
        var newAngle = (damping * speed + acceleration + angle)
        previousAngle = angle
        var isOverflow = false

        if (newAngle > maxAngle) {
            isOverflow = true
            // Mirroring previousAngle past the limit reverses the speed. With maxAngle 90, angle
            // 85 overshooting to 95 sets previousAngle to 95, so the next speed is 90 − 95 = −5, a
            // bounce.
            previousAngle = maxAngle - angle + maxAngle
            newAngle = maxAngle
        }
        else if (newAngle < -maxAngle) {
            isOverflow = true
            previousAngle = -maxAngle - angle + -maxAngle
            newAngle = -maxAngle
        }
        setAngle(newAngle)
        // Stop ticking once the motion has settled or is stuck at a limit
        if (abs(speed) + abs(acceleration) < 0.01f || (abs(speed) < 0.01f && isOverflow)) {
            needsUpdate = false
            updateTicker()
        }
    }

    private fun updateTicker() {
        val active = enabled && needsUpdate
        if (ticker.isRunning == active) return
        if (active) ticker.start() else ticker.stop()
    }

    private fun applyAngle() {
        applyRotation(angle)
    }

    private fun computeForce(): Float {
        // The rest point is where targetAngle equals angle times stiffness, so target 90 with
        // stiffness 2 settles at 45.
        val f = -angle * stiffness
        return targetAngle + f
    }

    private fun applyRotation(angle: Float) {
        val ob = displayObject ?: return
        ob.setRotation((angle * PI / 180).toFloat())
    }

    companion object

    fun setName(name: String?) {
        this.name = name
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updateTicker()
    }

    fun setDamping(value: Float) {
        damping = value
        needsUpdate = true
        updateTicker()
    }

    fun setStiffness(value: Float) {
        if (stiffness == value) return
        stiffness = value
        needsUpdate = true
        updateTicker()
    }
}
