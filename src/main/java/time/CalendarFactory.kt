package time

import java.util.Calendar
import java.util.TimeZone

/**
 * Makes the calendars local times are read with: GMT ones, since a local time is the place's wall
 * clock written as GMT (see TimeUtils).
 */
object CalendarFactory {
    @JvmStatic
    fun create(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
}
