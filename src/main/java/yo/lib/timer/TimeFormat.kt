package yo.lib.timer

import java.text.DateFormatSymbols
import java.util.Locale

/**
 * How the clock writes a time of day: the 24-hour format (short: "09:05") or the 12-hour one with
 * an am/pm mark ("9:05 am"). Times are local times written as GMT (see TimeUtils).
 */
class TimeFormat(private val is24Hour: Boolean, private val locale: Locale) {
    fun isShort(): Boolean = is24Hour

    fun is24Hour(): Boolean = is24Hour

    private fun hourOfDay(timeMs: Long): Int = (Math.floorMod(timeMs, DAY_MS) / HOUR_MS).toInt()

    /** The hours: 00..23 in the 24-hour format, 1..12 in the 12-hour one. */
    fun formatHours(timeMs: Long): String {
        val h = hourOfDay(timeMs)
        if (is24Hour) return h.toString().padStart(2, '0')
        val h12 = h % 12
        return (if (h12 == 0) 12 else h12).toString()
    }

    /** The am/pm mark in the locale's language; empty in the 24-hour format. */
    fun formatAmPm(timeMs: Long): String {
        if (is24Hour) return ""
        val marks = DateFormatSymbols.getInstance(locale).amPmStrings
        return marks[if (hourOfDay(timeMs) < 12) 0 else 1]
    }

    companion object {
        private const val HOUR_MS = 3600000L
        private const val DAY_MS = 24 * HOUR_MS
    }
}
