package hook.runtime

import android.app.Activity
import java.lang.ref.WeakReference

/** Knows the activity last resumed, for code that must show something over it. */
object ActivityHook {
    private var resumed: WeakReference<Activity>? = null

    @JvmStatic
    fun onResume(activity: Activity) {
        resumed = WeakReference(activity)
    }

    @JvmStatic
    fun getResumedActivity(): Activity? = resumed?.get()
}
