package app.theme

import rs.lib.mp.event.Signal
import script.YachtMover
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Walks [man] at his speed (world units a second) to a target: straight there when [isDirect],
 * else across (x) first and then in depth (z). An unset (NaN) target coordinate keeps his own.
 * He faces the way he walks across; a walk in depth keeps his facing (3: away, 4: coming).
 * [onFinish] tells the end, done or cancelled (see isCancelled).
 */
open class WalkTween(protected val man: Engineer) : YachtMover() {
    var isDirect = false

    /** Starts his walk animation by itself. */
    var autoStart = false

    protected var goalX = Float.NaN
    protected var goalZ = Float.NaN

    val onFinish = Signal<Event>()

    fun setTargetX(value: Float) {
        goalX = value
    }

    fun setTargetZ(value: Float) {
        goalZ = value
    }

    override fun doStart() {
        if (autoStart) man.setWalking(true)
    }

    override fun update(ms: Long) {
        if (man.isDisposed) {
            cancel()
            return
        }
        val step = (if (man.speed > 0f) man.speed else DEFAULT_SPEED) * ms / 1000f
        val dx = (if (goalX.isNaN()) man.worldX else goalX) - man.worldX
        val dz = (if (goalZ.isNaN()) man.worldZ else goalZ) - man.worldZ
        if (isDirect) {
            val d = sqrt(dx * dx + dz * dz)
            if (abs(dx) > abs(dz)) face(dx)
            if (d <= step) {
                man.worldX += dx
                man.worldZ += dz
                arrive()
                return
            }
            man.worldX += step * dx / d
            man.worldZ += step * dz / d
            return
        }
        if (dx != 0f) {
            face(dx)
            man.worldX += if (abs(dx) <= step) dx else step * Math.signum(dx)
            return
        }
        if (abs(dz) <= step) {
            man.worldZ += dz
            arrive()
            return
        }
        man.worldZ += step * Math.signum(dz)
    }

    private fun face(dx: Float) {
        val d = if (dx > 0) 2 else 1
        if (man.direction != d) man.direction = d
    }

    /** He has reached the target; the tween is done. */
    protected open fun arrive() {
        finish()
    }

    override fun doFinish() {
        onFinish.dispatch(Event(this))
    }

    override fun doCancel() {
        onFinish.dispatch(Event(this))
    }

    /** The end of [tween]. */
    class Event(@JvmField val tween: WalkTween) : rs.lib.mp.event.Event("finish")

    companion object {
        /** World units a second of a man whose speed is not set. */
        const val DEFAULT_SPEED = 40f
    }
}
