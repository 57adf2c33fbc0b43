package schedule

import rs.lib.mp.event.Event

/**
 * A fire's state change at a time of day: at [hour] (local, 0..24) it goes [state] ("on"/"off").
 */
class FireEvent(val hour: Float, val state: String) : Event("fire") {
    /** The event at the minute [minuteOfDay] (0..1439) of the local day. */
    constructor(minuteOfDay: Int, state: String) : this(minuteOfDay / 60f, state)
}
