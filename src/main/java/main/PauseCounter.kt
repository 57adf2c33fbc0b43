package main

import rs.lib.mp.event.Signal

/** Counts pause requests; paused while any is held. onChange tells when paused turns on or off. */
class PauseCounter {
    val onChange = Signal<Any?>()
    private var count = 0

    fun isPaused(): Boolean = count > 0

    fun requestPause() {
        count++
        if (count == 1) onChange.dispatch(null)
    }

    fun releasePause() {
        check(count > 0) { "no pause to release" }
        count--
        if (count == 0) onChange.dispatch(null)
    }
}
