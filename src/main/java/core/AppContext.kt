package core

import android.content.Context

/**
 * The application context, through a provider (AppContext.provider.getContext()).
 */
object AppContext {
    @JvmField
    val provider = Provider()

    @JvmStatic
    fun getContext(): Context = provider.getContext()

    class Provider {
        fun getContext(): Context = ContextHolder.getContext()
    }
}
