package app.trace

import core.Logger

/** Trace lines of the alarm flow: a message, formatted with its arguments when there are some. */
object Trace {
    @JvmStatic
    fun log(message: String, vararg args: Any?) = Logger.log(if (args.isEmpty()) message else String.format(message, *args))
}
