package events

import rs.lib.mp.event.Event
import rs.lib.mp.time.Moment

/** The moment of the location [locationId] was changed (e.g. a widget's day selected). */
class MomentUpdateEvent(@JvmField val locationId: String?, @JvmField val moment: Moment) : Event("momentUpdate")
