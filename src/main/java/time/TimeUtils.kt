package time

import java.util.Calendar
import java.util.TimeZone

/**
 * Time helpers; times are milliseconds since the epoch, calendar fields are read in GMT.
 */
object TimeUtils {
    /** The GMT time of the given date and time of day; [month] counts from 1 (January). */
    @JvmStatic
    @JvmOverloads
    fun makeTime(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0): Long {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.clear()
        calendar.set(year, month - 1, day, hour, minute, second)
        return calendar.timeInMillis
    }
}
