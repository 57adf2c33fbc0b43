// Stands in for Firebase Analytics, which can't be had here: events are written to the log.
package analytics

import core.Logger

/**
 * The program's usage events.
 */
object Analytics {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String?>?) {
        Logger.info("Analytics", "event $name $params")
    }
}
