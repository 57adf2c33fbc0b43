package landscape

import rs.lib.mp.event.Event
import rs.lib.mp.event.MpSignal

/**
 * The events of a landscape session waiting to be shown to the user, kept in the order they came
 * until the box is reset. [onChange] tells of each change.
 */
class EventBox {
    private val events = ArrayList<Event>()
    val onChange = MpSignal()

    fun add(event: Event) {
        events.add(event)
        onChange.dispatch(null)
    }

    fun getEvents(): List<Event> = events

    /** Empties the box. */
    fun reset() {
        if (events.isEmpty()) return
        events.clear()
        onChange.dispatch(null)
    }
}
