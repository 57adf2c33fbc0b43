package platform

import android.content.Context
import core.ContextHolder

/** The application context of the platform. */
object PlatformContext {
    @JvmStatic
    fun get(): Context = ContextHolder.getContext()
}
