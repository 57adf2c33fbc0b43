/*
 * Handles the finish event by logging it and removing the stored callback from the main thread
 * event loop's finish listeners.
 */
package yo.host

import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import core.MainThread

class WorkFinishListener internal constructor(private val callback: () -> Unit) : EventListener<Event?> {
  override fun onEvent(e: Event?) {
    Logger.info("myWorkWatcher.onFinishSignal()")
    MainThread.getInstance().eventLoop.removeFinishListener(callback)
  }
}
