/*
 * Writes one fixed debug log line for every event it receives, null included, without reading the
 * event.
 */
package app.main

import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class FilePurgeFinishListener internal constructor() : EventListener<Event?> {

    override fun onEvent(event: Event?) {
        onFilePurgeFinished(event)
    }

    fun onFilePurgeFinished(event: Event?) {
        Logger.d("FilePurgeManager.runningFileTasks.finish")
    }
}
