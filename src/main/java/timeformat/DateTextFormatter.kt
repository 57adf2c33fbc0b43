package timeformat

import config.AppConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats a clock's time (times are local, kept as GMT millis). */
class DateTextFormatter(private val hour24: Boolean) {
    private fun format(pattern: String, time: Long): String =
        SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(time))

    fun formatTime(time: Long, seconds: Boolean, amPm: Boolean): String? {
        val p = if (hour24) "H:mm" else "h:mm"
        return format(if (seconds) "$p:ss" else p, time) + if (amPm && !hour24) " " + format("a", time) else ""
    }

    /** AM/PM above the time in the 12-hour format, nothing in 24-hour. */
    fun formatUpperText(time: Long): String? = if (hour24) null else format("a", time)
}

object DateFormatProvider {
    @JvmStatic
    fun getFormatter(): DateTextFormatter = DateTextFormatter(AppConfig.is24Hour(AppConfig.timeFormat))
}

object TimeFormatter {
    @JvmStatic
    fun formatDateDescription(dayOfWeek: String, month: String, day: String, hour24: Boolean): String =
        if (hour24) "$dayOfWeek, $day $month" else "$dayOfWeek, $month $day"

    /** A GMT offset in hours as "GMT+3", "GMT-5:30". */
    @JvmStatic
    fun formatTimeZone(hours: Float): String {
        val minutes = Math.round(hours * 60)
        val a = Math.abs(minutes)
        return "GMT" + (if (minutes < 0) "-" else "+") + a / 60 + if (a % 60 != 0) ":" + String.format("%02d", a % 60) else ""
    }
}
