/*
 * Event listener with an empty handler, so every event, null included, is ignored.
 */
package app.main

import rs.lib.mp.event.EventListener

class NoOpEventListener internal constructor() : EventListener<Any?> {
    override fun onEvent(event: Any?) {
    }
}
