package core

import android.content.Context

/**
 * Holds the application context that the program hands in at start.
 */
object ContextHolder {
    private var context: Context? = null

    @JvmStatic
    fun getContext(): Context = checkNotNull(context) { "ContextHolder, context is not set" }

    @JvmStatic
    fun context(): Context = getContext()

    @JvmStatic
    fun setContext(value: Context) {
        context = value.applicationContext ?: value
    }
}
