package script

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A plane's flight: its behaviours (e.g. a landing, then a takeoff) run one after another, each
 * ticked by update() while the script is active; when the last one has finished the script
 * finishes and tells [onFinishSignal].
 */
class PlaneScript(vararg behaviors: Behavior) {
    private val queue = ArrayDeque(behaviors.toList())
    private var current: Behavior? = null
    private var active = false
    private val tickEvent = Event("tick")

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isDisposed = false
        private set

    val onFinishSignal = Signal<PlaneScript>()

    /** An inactive script pauses its behaviour. */
    fun setActive(value: Boolean) {
        active = value
        current?.setPaused(!value)
    }

    fun start() {
        if (isStarted || isDisposed) return
        isStarted = true
        next()
    }

    /** One frame at [time] (ms). */
    fun update(time: Long) {
        if (!isStarted || isFinished || isDisposed) return
        val b = current ?: return
        b.tick(tickEvent)
        if (b.isFinished && b === current) next()
    }

    private fun next() {
        current?.dispose()
        val b = queue.removeFirstOrNull()
        current = b
        if (b == null) {
            isFinished = true
            onFinishSignal.dispatch(this)
            return
        }
        b.setPaused(!active)
        b.start()
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        current?.dispose()
        current = null
        for (b in queue) b.dispose()
        queue.clear()
    }
}
