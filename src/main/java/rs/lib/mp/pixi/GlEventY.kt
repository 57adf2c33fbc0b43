package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * A GL surface event the stage passes on to onGlEventY listeners.
 */
class GlEventY(type: String?) : Event(type)
