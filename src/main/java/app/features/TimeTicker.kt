/*
 * Fires tickEvent just after each minute boundary while started. Each tick schedules the next one
 * on Clock's scheduler, and stop cancels the pending one. Calling start twice, or stop without
 * start, throws IllegalStateException.
 */
package app.features

import core.Clock
import core.Logger
import rs.lib.mp.event.Signal
import time.TimeUtils

/**
 * Generate minute ticks
 */
private const val LOGTAG = "TimeTicker"

class TimeTicker {
    @JvmField
    val tickEvent = Signal<Unit>()
    private var started = false
    /**
     * One stored instance, so that cancel in stop can find the callback that was scheduled.
     */
    private val tickAction: () -> Unit = object : () -> Unit {
        override fun invoke() {
            onTick()
        }
    }

    private fun onTick() {
        Logger.debug(LOGTAG, "onTick")

        // Drops a tick that arrives after stop, so the chain does not go on.
        if (!this.started) return
        this.tickEvent.dispatch()
        this.queueNextTick()
    }

    private fun queueNextTick() {
        val now = Clock.currentTimeMillis()
        // schedule callback after minute change
        val minuteStart = TimeUtils.floorToMinute(now)
        // Aims 500 ms past the next minute start, e.g. at 42300 ms into a minute: 60000 + 500 -
        // 42300 = 18200 ms.
        val dt = minuteStart + 60000L + 500 - now
        Logger.debug(LOGTAG, "queueNextTick: next after $dt ms")
        Clock.getScheduler().schedule(this.tickAction, dt)
    }

    fun isStarted(): Boolean = started

    fun start() {
        Logger.debug(LOGTAG, "start")
        check(!this.started)
        if (this.started) return
        this.started = true
        this.queueNextTick()
    }

    fun stop() {
        Logger.debug(LOGTAG, "stop")
        check(this.started)
        if (!this.started) return
        this.started = false
        Clock.getScheduler().cancel(this.tickAction)
    }
}
