/*
 * Formats weather labels: a "notProvided" error turns "Wind" into "Wind:  ?". isMissing is true
 * only for "notProvided" while the formatter is disabled.
 */
package app.weather

import rs.lib.mp.event.MpSignal as Signal

class WeatherTextFormatter {
    private val eventHub = Signal()
    private var enabled = true
    var showMissing = true

    fun reset() {
    }

    fun formatLabel(name: String, error: String): String {
        var result = name
        val missing = error == "notProvided"
        if (missing) {
            result += ":  ?"
        }
        return result
    }

    fun isMissing(error: String): Boolean {
        val missing = error == "notProvided"
        return missing && !enabled
    }

    companion object
}
