package script

import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A behaviour driven by ticks: started once, ticked while it is started, not paused and not
 * finished; finish() ends it and tells [onFinishSignal], dispose() releases it. [lastTime] is the
 * time (ms) its next tick counts from; a resume restarts it, so a pause adds no step.
 */
open class Behavior {
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isDisposed = false
        private set
    var isPaused = false
        private set
    var lastTime = 0L

    val onFinishSignal = Signal<Behavior>()

    fun start() {
        if (isStarted) return
        isStarted = true
        onStart()
    }

    fun setPaused(value: Boolean) {
        if (isPaused == value) return
        isPaused = value
        if (!value) lastTime = Clock.now()
        onPausedChanged(value)
    }

    fun tick(event: Event) {
        if (!isStarted || isPaused || isFinished || isDisposed) return
        onTick(event)
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        onFinishSignal.dispatch(this)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    protected open fun onStart() {
    }

    protected open fun onPausedChanged(value: Boolean) {
    }

    protected open fun onTick(event: Event) {
    }

    protected open fun onDispose() {
    }
}
