// Stands in for Firebase Analytics, which can't be had here: events are written to the log.
package analytics

import core.Logger
import platform.AnalyticsTracker

/**
 * The program's usage events.
 */
object Analytics {
    @JvmStatic
    val instance: Analytics
        get() = this

    private var reporter: AnalyticsTracker? = null

    /** Where the events also go (the platform's tracker, set by the host). */
    @JvmStatic
    fun setReporter(value: AnalyticsTracker?) {
        reporter = value
    }

    @JvmStatic
    fun log(name: String, params: Map<String, Any?>?) = logEvent(name, params)

    @JvmStatic
    fun logEvent(name: String, params: Map<String, Any?>?) {
        Logger.info("Analytics", "event $name $params")
        reporter?.logEvent(name, params?.mapValues { it.value.toString() })
    }

    @JvmStatic
    fun track(name: String, params: Map<String, Any?>?) = logEvent(name, params)

    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        Logger.info("Analytics", "user property $name=$value")
        reporter?.setUserProperty(name, value)
    }
}
