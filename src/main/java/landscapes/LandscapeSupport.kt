package landscapes

import android.app.ActivityManager
import android.content.Context
import core.ContextHolder

/** Whether this device can show the landscapes (they need OpenGL ES 2). */
object LandscapeSupport {
    @JvmStatic
    fun isSupported(): Boolean {
        val am = ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return am.deviceConfigurationInfo.reqGlEsVersion >= 0x20000
    }
}
