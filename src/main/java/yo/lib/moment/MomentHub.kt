package yo.lib.moment

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import units.UnitSystemManager

/**
 * Tells the views of a moment (temperatures, times) to show it again although the moment itself
 * did not change, e.g. when the unit system changed; it may tell them on any thread.
 */
object MomentHub {
    @JvmField
    val updates = Signal<Event?>()

    init {
        UnitSystemManager.changeEvent.add(EventListener<Event> { e -> updates.dispatch(e) })
    }
}
