package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * A GL surface event the stage passes on to onGlEventZ listeners.
 */
class GlEventZ(type: String?) : Event(type)
