package debug

import android.content.Context
import android.os.StrictMode
import core.Logger

/** Debug-build tooling: StrictMode reports disk and network work on the main thread to the log. */
object DebugTools {
    @JvmStatic
    fun init(context: Context) {
        Logger.info("DebugTools", "init, " + context.packageName)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
    }
}
