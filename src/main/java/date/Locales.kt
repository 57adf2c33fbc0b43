package date

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import time.TimeUtils

/**
 * Times of day written as a locale writes them: 24-hour ("06:05") or 12-hour ("6:05 AM"), as the
 * locale's short time format does.
 */
class Locales(val locale: Locale) {
    /** The locale writes times on a 12-hour clock. */
    val is12Hour: Boolean
        get() = ((DateFormat.getTimeInstance(DateFormat.SHORT, locale) as? SimpleDateFormat)?.toPattern() ?: "").contains('a')

    /**
     * The time of day of [time], a local time (see TimeUtils); with [seconds], the seconds too,
     * and with [amPm] the AM/PM mark of a 12-hour clock. Null when the time is not set.
     */
    fun format(time: Long, seconds: Boolean, amPm: Boolean): String? {
        if (TimeUtils.isNaN(time)) return null
        var pattern = if (is12Hour) "h:mm" else "HH:mm"
        if (seconds) pattern += ":ss"
        if (is12Hour && amPm) pattern += " a"
        val format = SimpleDateFormat(pattern, locale)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(time)
    }

    companion object {
        /** The locale the app runs in. */
        @JvmStatic
        fun getCurrent(): Locales = Locales(Locale.getDefault())
    }
}
