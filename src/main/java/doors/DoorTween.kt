package doors

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import timer.FrameTicker
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Swings a door leaf (its target) open and closed on its hinge, as seen from the front: the leaf
 * narrows to cos(angle) of its width when open. A leaf of direction 1 hangs on its left edge,
 * one of direction 2 on its right. While the target is on a stage and the tween enabled, the swing
 * takes DURATION ms on the stage's frame ticker; otherwise the leaf jumps to its end state.
 */
class DoorTween {
    private var target: DisplayObject? = null
    private var direction = 2
    private var angle = OPEN_ANGLE
    private var enabled = true
    private var progress = 0f
    private var goal = 0f
    private var baseScaleX = 1f
    private var baseX = 0f
    private var width = 0f
    private var ticker: FrameTicker? = null
    private val tickListener = EventListener<Long> { dt -> step(dt ?: 0L) }

    fun setDirection(value: Int) {
        direction = value
        apply()
    }

    /** The side the leaf hangs on ([setDirection]). */
    fun setSide(value: Int) = setDirection(value)

    fun getSide(): Int = direction

    /** How long a full swing takes, ms. */
    var duration = DURATION

    /** How many times the leaf swings back a little and returns before it settles. */
    var repeat = 0
    private var bounces = 0
    private var settle = 0f

    /** How far the open leaf is turned, degrees (75 unless set; past 90 it shows its back). */
    fun setAngle(degrees: Float) {
        angle = Math.toRadians(degrees.toDouble()).toFloat()
        apply()
    }

    fun getAngle(): Float = Math.toDegrees(angle.toDouble()).toFloat()

    fun setTarget(dob: DisplayObject) {
        if (target === dob) return
        stopTicking()
        target = dob
        baseScaleX = dob.scaleX.let { if (it == 0f) 1f else it }
        baseX = dob.x
        val p = Point2()
        DisplayUtil.measureBounds(dob, p)
        width = p.x * abs(baseScaleX)
        apply()
    }

    fun open() = moveTo(1f)

    fun close() = moveTo(0f)

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (progress == goal) return
        if (value) startTicking() else finish()
    }

    fun dispose() {
        stopTicking()
        target = null
    }

    private fun moveTo(value: Float) {
        goal = value
        settle = value
        bounces = repeat * 2
        if (progress == goal) return
        if (!enabled || target?.stage == null) finish() else startTicking()
    }

    private fun finish() {
        stopTicking()
        goal = settle
        bounces = 0
        progress = goal
        apply()
    }

    private fun step(dt: Long) {
        val d = dt / duration
        progress = if (goal > progress) min(goal, progress + d) else max(goal, progress - d)
        apply()
        if (progress != goal) return
        if (bounces == 0) return stopTicking()
        bounces--
        goal = if (goal != settle) settle else settle + if (settle == 0f) BOUNCE else -BOUNCE
    }

    private fun apply() {
        val dob = target ?: return
        val k = 1f - (1f - cos(angle)) * progress
        dob.scaleX = baseScaleX * k
        // A leaf hung on its right edge keeps that edge in place.
        dob.x = if (direction == 1) baseX else baseX + width * (1f - k)
    }

    private fun startTicking() {
        if (ticker != null) return
        val t = target?.stage?.ticker ?: return finish()
        ticker = t
        t.onTick.add(tickListener)
    }

    private fun stopTicking() {
        ticker?.onTick?.remove(tickListener)
        ticker = null
    }

    companion object {
        /** How long a full swing takes, ms. */
        const val DURATION = 400f

        /** How far an open leaf is turned, radians (75 degrees). */
        const val OPEN_ANGLE = 1.3089969f

        /** How far back a bouncing leaf swings, of a full swing. */
        private const val BOUNCE = 0.15f
    }
}
