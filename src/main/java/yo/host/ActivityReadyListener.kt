/*
 * Starts the host's file purge controller whenever the subscribed event arrives; the event itself
 * is ignored.
 */
package yo.host

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class ActivityReadyListener internal constructor(private val host: HostApp) : EventListener<Event?> {
  override fun onEvent(e: Event?) {
    host.filesPurgeController.start()
  }
}
