package lightning

import rs.lib.mp.event.Event

/**
 * An event of one lightning bolt's life (start, flash start, flash end, finish) with the bolt.
 */
class BoltEvent(type: String, @JvmField val bolt: Bolt) : Event(type)
