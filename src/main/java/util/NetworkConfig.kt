package util

import locale.LocaleEvents
import rs.lib.mp.event.Signal
import yo.lib.timer.ClockTimers
import yo.lib.timer.TimeFormat

/**
 * The clock's settings: its time format, and the signal that tells a change of the app's locale
 * (the clock's texts are written again then).
 */
object NetworkConfig {
    @JvmStatic
    fun getTimeFormat(): TimeFormat = ClockTimers.getFormat()

    @JvmStatic
    fun getOnChange(): Signal<Any?> = LocaleEvents.onChange
}
