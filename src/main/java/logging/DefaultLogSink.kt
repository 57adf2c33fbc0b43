package logging

import android.util.Log
import core.LogSink

/** Writes log lines to the system log (logcat) at their level. */
class DefaultLogSink : LogSink {
    override fun write(level: String, tag: String, message: String) {
        when (level) {
            "E" -> Log.e(tag, message)
            "W" -> Log.w(tag, message)
            "D" -> Log.d(tag, message)
            else -> Log.i(tag, message)
        }
    }
}
