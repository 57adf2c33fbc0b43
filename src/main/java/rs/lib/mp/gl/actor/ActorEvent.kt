package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event

/** An event of an [actor], of the given type (e.g. a state change). */
open class ActorEvent(type: String, @JvmField val actor: ActorObject) : Event(type)
