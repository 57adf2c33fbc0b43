package analytics

import core.Logger

/**
 * The program's usage events. No analytics service is reachable here, so each event goes to the
 * log with its parameters.
 */
object Analytics {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>? = null) {
        Logger.d("Analytics", "event=$name, params=$params")
    }
}
