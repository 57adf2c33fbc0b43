/*
 * Stores user weather settings: how long to keep weather (default 15 * 60 * 1000 = 900000 ms), a
 * report counter, and a report-button flag that tells "never chosen" apart from an explicit false.
 * The chosen or unset state round-trips through the presence of the showReportButton key.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getLong
import rs.lib.mp.json.putBoolean
import rs.lib.mp.json.putLong

object UserWeatherOptions: OptionsNode("userWeather") {
    /** The object itself, as Java-style callers name it. */
    val INSTANCE: UserWeatherOptions
        get() = this

    private const val KEEP_WEATHER_MS = 15 * 60 * 1000L
    var keepWeatherMs: Long = KEEP_WEATHER_MS
    set(value) {
        this.invalidateOnChange(field, value)
        field = value
    }

    private var isReportButtonVisibleSet = false
    private var isReportButtonVisibleValue: Boolean = false
    var isReportButtonVisible: Boolean
        get() = isReportButtonVisibleValue
        set(value) {
            // An unchanged value that was already set is a no-op; the first choice is always kept.
            if (isReportButtonVisibleSet && isReportButtonVisible == value) return
            isReportButtonVisibleSet = true
            isReportButtonVisibleValue = value
            invalidate()
        }

    private var reportCount = 0L
    /**
     * Until a choice is made the button shows; after that the stored choice decides.
     */
    val isReportButtonVisibleForUi: Boolean
        get() {
            if (isReportButtonVisibleSet) return isReportButtonVisible
            return true
        }

    override fun doReadJson(json: JsonObject?) {
        // Backing fields are set directly, so the presence of the key, not its value, restores the
        // chosen state.
        isReportButtonVisibleValue = json.getBoolean("showReportButton", false)
        isReportButtonVisibleSet = json?.containsKey("showReportButton") ?: false
        keepWeatherMs = json.getLong("keepWeatherMs", KEEP_WEATHER_MS)
        // Goes through the setter, but isReading suppresses its invalidate during the load.
        setReportCount(json.getLong("reportCount", 0L))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Omitting the key when unset lets the next read restore the unset state.
        if (this.isReportButtonVisibleSet) parent.putBoolean("showReportButton", this.isReportButtonVisibleValue)
        parent.putLong("keepWeatherMs", keepWeatherMs)
        parent.putLong("reportCount", reportCount)
    }

    fun getReportCount(): Long {
        return reportCount
    }

    fun setReportCount(value: Long) {
        invalidateOnChange(reportCount, value)
        reportCount = value
    }
}
