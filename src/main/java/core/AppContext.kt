package core

import android.content.Context

/**
 * The application context, through a provider (AppContext.provider.getContext()).
 */
object AppContext {
    @JvmField
    val provider = Provider()

    class Provider {
        fun getContext(): Context = ContextHolder.getContext()
    }
}
