package f5

import android.app.Activity
import android.os.Build

/** Window facts of an activity. */
object WindowUtils {
    /** From Android 15 (API 35) the system draws every app edge to edge. */
    @JvmStatic
    fun isEdgeToEdgeEnabled(activity: Activity): Boolean = Build.VERSION.SDK_INT >= 35
}
