/*
 * Wraps a Runnable as an event listener that runs the action on every event and ignores the event.
 */
package yo.host

import core.Runnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class RunOnEventListener internal constructor(private val action: Runnable) : EventListener<Event?> {
  override fun onEvent(e: Event?) {
    action.run()
  }
}
