package welrivex

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The walk signals of the pedestrian crossings: people may cross a road while its traffic has a
 * red light (always, where the street has no traffic lights). [onChange] tells each switch.
 */
class SignalController(welriVex: WelriVex) : StreetController(welriVex) {
    private val walk = HashMap<Road, Boolean>()
    val onChange = Signal<Any?>()

    fun canCross(road: Road): Boolean {
        val lights = welriVex.trafficLightController ?: return true
        return lights.getLight(road) == TrafficLightController.RED
    }

    override fun onTick(dtMs: Long) {
        var changed = false
        for (road in welriVex.roads) {
            val value = canCross(road)
            if (walk.put(road, value) != value) changed = true
        }
        if (changed) onChange.dispatch(Event(Event.CHANGE))
    }

    override fun onDispose() {
        walk.clear()
    }
}
