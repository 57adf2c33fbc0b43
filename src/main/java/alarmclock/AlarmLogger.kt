package alarmclock

import core.Logger

/** The alarm clock's log: formatted lines tagged "Alarm", written while [isEnabled]. */
object AlarmLogger {
    @JvmField
    var isEnabled = true

    @JvmStatic
    fun log(format: String, vararg args: Any?) {
        if (isEnabled) Logger.d("Alarm", if (args.isEmpty()) format else String.format(format, *args))
    }
}
