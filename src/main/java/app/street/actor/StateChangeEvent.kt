/*
 * Carries one actor state change, under the event name "state", with the new and the previous
 * state number.
 */
package app.street.actor

import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.ActorObject

class StateChangeEvent(actor: ActorObject, newState: Int, oldState: Int) : ActorEvent("state", actor) {
    val newState: Int
    private val oldState: Int

    init {
        this.newState = newState
        this.oldState = oldState
    }
}
