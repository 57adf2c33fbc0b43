package welrivex

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import sampling.RandomUtils
import util.FloatRange

/**
 * The timetable of the street's bus stop: a bus is due every 2 to 5 minutes of landscape time;
 * [onArrival] tells each one to whoever drives the buses.
 */
class BusStopController(welriVex: WelriVex) : StreetController(welriVex) {
    val onArrival = Signal<Any?>()
    private var timeToBus = 0f

    override fun onStart() {
        timeToBus = RandomUtils.floatIn(INTERVAL)
    }

    override fun onTick(dtMs: Long) {
        timeToBus -= dtMs
        if (timeToBus > 0) return
        timeToBus = RandomUtils.floatIn(INTERVAL)
        onArrival.dispatch(Event("arrival"))
    }

    companion object {
        private val INTERVAL = FloatRange(120000f, 300000f)
    }
}
