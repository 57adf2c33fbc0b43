package core

import android.content.pm.ApplicationInfo

/**
 * Who this program is: its package name and whether it was built debuggable (read from the
 * host's application info).
 */
class AppInfo(val packageName: String, val isDebuggable: Boolean) {
    companion object {
        /** The running program's info, from the context ContextHolder holds. */
        @JvmStatic
        fun get(): AppInfo {
            val context = ContextHolder.getContext()
            val flags = context.applicationInfo.flags
            return AppInfo(context.packageName, flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        }
    }
}
