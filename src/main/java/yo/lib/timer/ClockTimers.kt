package yo.lib.timer

import android.text.format.DateFormat
import config.AppConfig
import core.ContextHolder
import rs.lib.mp.event.Signal
import timer.CountdownTimer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The clock's time format, as the device is set (24-hour or 12-hour) and in the app's language,
 * and its ticker, which ticks once a minute from its first use.
 */
object ClockTimers {
    private val ticker: CountdownTimer by lazy { CountdownTimer(60000L).apply { start() } }

    /** The app's locale, e.g. "en_US" gives Locale("en", "US"). */
    fun getLocale(): Locale = Locale.forLanguageTag(AppConfig.getLocale().replace('_', '-'))

    @JvmStatic
    fun getFormat(): TimeFormat {
        val locale = getLocale()
        val is24Hour = try {
            DateFormat.is24HourFormat(ContextHolder.getContext())
        } catch (e: IllegalStateException) {
            // No context yet: the locale's own short time pattern tells it.
            val pattern = (java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale) as? SimpleDateFormat)?.toPattern()
            pattern == null || !pattern.contains('a')
        }
        return TimeFormat(is24Hour, locale)
    }

    @JvmStatic
    fun getTicker(): Signal<Any> = ticker.onTick
}
