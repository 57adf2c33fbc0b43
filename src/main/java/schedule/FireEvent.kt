package schedule

import rs.lib.mp.event.Event

/**
 * A fire's state change at a time of day: at [hour] (local, 0..24) it goes [state] ("on"/"off").
 */
class FireEvent(val hour: Float, val state: String) : Event("fire")
