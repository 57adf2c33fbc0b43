package timer

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The renderer's frame clock: each frame sets time (ms) and ticks with the time since the last
 * frame; listeners of onTick get that delta in ms.
 */
class FrameTicker {
    var time = 0L
    /**
     * The time between the last two frames, ms.
     */
    var intervalMs = 0L
        private set
    val onTick = Signal<Long>()

    /** Told each tick with a "tick" event, for listeners that read [deltaTime] from the ticker. */
    val tickSignal = Signal<Event>()

    /** The same tick signal, under its short name. */
    val signal: Signal<Event>
        get() = tickSignal
    var isDisposed = false
        private set

    /** The time since the previous frame, in ms, during a tick. */
    var deltaMs = 0L
        private set

    /** The same time since the previous frame (ms), as the per-frame animations read it. */
    val delta: Long
        get() = deltaMs

    /** The time since the previous frame (ms), under the name the fades read. */
    val deltaTime: Long
        get() = deltaMs

    /** A disabled ticker lets frames pass without ticking. */
    var isEnabled = true
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    fun tick(dt: Long) {
        if (isDisposed || !isEnabled) return
        deltaMs = dt
        intervalMs = dt
        onTick.dispatch(dt)
        if (tickSignal.hasListeners()) tickSignal.dispatch(Event("tick"))
    }

    fun dispose() {
        isDisposed = true
        onTick.clear()
        tickSignal.clear()
    }
}
