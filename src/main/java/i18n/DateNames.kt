package i18n

import java.text.DateFormatSymbols
import yo.lib.timer.ClockTimers

/**
 * The names of the months and the days of the week in the app's language.
 */
object DateNames {
    private fun symbols(): DateFormatSymbols = DateFormatSymbols.getInstance(ClockTimers.getLocale())

    /** The 12 month names, January first (index = TimeUtils.getMonth). */
    @JvmStatic
    fun getMonthNames(): List<String> = symbols().months.filter { it.isNotEmpty() }

    @JvmStatic
    fun getWeekdayNames(): List<String> = getWeekDayNames()

    /** The 7 day names, Sunday first (index = TimeUtils.getDayOfWeek - 1). */
    @JvmStatic
    fun getWeekDayNames(): List<String> = symbols().weekdays.filter { it.isNotEmpty() }

    @JvmStatic
    fun monthNames(): List<String> = getMonthNames()

    @JvmStatic
    fun weekdayNames(): List<String> = getWeekDayNames()
}
