package landscape

import rs.lib.mp.event.Event

/**
 * An event a landscape sends to the nest that shows it (LandscapeView2), through
 * LandscapeView.onNestEvent, e.g. to ask for the view to be laid out again.
 */
class LandscapeNestEvent(type: String) : Event(type)
