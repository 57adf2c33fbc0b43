/*
 * Logs a fixed debug message each time an event arrives; the event itself, even null, is ignored.
 */
package app.main

import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class FilePurgeStartListener internal constructor() : EventListener<Event?> {

    override fun onEvent(event: Event?) {
        onFilePurgeStarted(event)
    }

    fun onFilePurgeStarted(event: Event?) {
        Logger.d("FilePurgeManager.runningFileTasks.start")
    }
}
