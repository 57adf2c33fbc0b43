package runtime

import android.app.Application
import android.content.Context
import core.ContextHolder
import core.MainThread

/**
 * The running app: its package, context and main thread. Set up first thing at start, so the
 * model (options, storage) can reach the context.
 */
object AppEnvironment {
    var packageName: String? = null
        private set

    /** The name of a resource that failed to load at start; the app then shows an error and stops. */
    @JvmStatic
    var failedResourceName: String? = null

    @JvmStatic
    fun init(packageName: String, application: Application) {
        this.packageName = packageName
        ContextHolder.setContext(application)
    }

    @JvmStatic
    fun getInstance(): AppEnvironment = this

    fun getContext(): Context = ContextHolder.getContext()

    fun getMainThread(): MainThread = MainThread.getInstance()
}
