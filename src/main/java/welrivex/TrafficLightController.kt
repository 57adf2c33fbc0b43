package welrivex

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The traffic lights of the intersections, all in one cycle: streets green, streets yellow, then
 * avenues green, avenues yellow (12, 3, 12 and 3 s of landscape time); [onChange] tells each
 * switch.
 */
class TrafficLightController(welriVex: WelriVex) : StreetController(welriVex) {
    var phase = PHASE_STREET_GREEN
        private set
    private var phaseTime = 0L
    val onChange = Signal<Any?>()

    /** The light for traffic along [road]: GREEN, YELLOW or RED. */
    fun getLight(road: Road): Int {
        val green = if (road is Avenue) PHASE_AVENUE_GREEN else PHASE_STREET_GREEN
        return when (phase) {
            green -> GREEN
            green + 1 -> YELLOW
            else -> RED
        }
    }

    override fun onStart() {
        phase = PHASE_STREET_GREEN
        phaseTime = 0L
    }

    override fun onTick(dtMs: Long) {
        phaseTime += dtMs
        while (phaseTime >= DURATIONS[phase]) {
            phaseTime -= DURATIONS[phase]
            phase = (phase + 1) % DURATIONS.size
            onChange.dispatch(Event(Event.CHANGE))
        }
    }

    companion object {
        const val GREEN = 0
        const val YELLOW = 1
        const val RED = 2
        const val PHASE_STREET_GREEN = 0
        const val PHASE_AVENUE_GREEN = 2
        private val DURATIONS = longArrayOf(12000L, 3000L, 12000L, 3000L)
    }
}
