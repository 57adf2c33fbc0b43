package newyear

import rs.lib.mp.event.Signal
import java.util.Calendar
import java.util.TimeZone

/**
 * Tells whether the landscape's date lies in the New Year holidays: from December 20 through
 * January 10, by the local date. [onChange] is dispatched when that changes.
 */
class NewYearMonitor {
    val onChange = Signal<Any?>()

    var isNewYear = false
        private set

    private val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    /**
     * Takes the local time of the place shown, in ms, its calendar fields read as UTC (the date a
     * clock there shows).
     */
    fun setLocalTime(localTimeMs: Long) {
        calendar.timeInMillis = localTimeMs
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val value = month == Calendar.DECEMBER && day >= FIRST_DECEMBER_DAY ||
            month == Calendar.JANUARY && day <= LAST_JANUARY_DAY
        if (isNewYear == value) return
        isNewYear = value
        onChange.dispatch(null)
    }

    companion object {
        const val FIRST_DECEMBER_DAY = 20
        const val LAST_JANUARY_DAY = 10
    }
}
