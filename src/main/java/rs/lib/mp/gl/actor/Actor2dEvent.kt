package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event

/**
 * An event of an actor's life (e.g. its dispose), with the [actor].
 */
class Actor2dEvent(type: String, @JvmField val actor: ActorObject) : Event(type) {
    companion object {
        const val DISPOSED = "disposed"
    }
}
