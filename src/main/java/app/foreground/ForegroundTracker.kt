package app.foreground

import android.app.ActivityManager

/**
 * Tells whether this app's process is in the foreground (shows something the user sees),
 * as the system ranks it.
 */
object ForegroundTracker {
    fun isForeground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}
