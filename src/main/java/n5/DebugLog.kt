package n5

import core.DebugFlags
import core.Logger

/** Debug trace lines, written in debug builds only. */
object DebugLog {
    @JvmStatic
    fun log(message: String) {
        if (DebugFlags.isDebug) Logger.debug("debug", message)
    }
}
