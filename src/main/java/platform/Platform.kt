package platform

import android.os.Handler
import android.os.Looper
import core.MainThread
import runtime.AppEnvironment

/**
 * The Android platform the program runs on: its main thread and handler, and what went wrong at
 * start (the native library, a missing resource) for the main screen to report.
 */
class Platform private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun getHandler(): Handler = handler

    fun getMainThread(): MainThread = MainThread.getInstance()

    companion object {
        private val platformInstance by lazy { Platform() }

        @JvmStatic
        fun getInstance(): Platform = platformInstance

        /** The native library failed to load (the renderer's code here is all Kotlin, so it never does). */
        @JvmStatic
        var isLibraryLoadFailed = false

        /** The resource that failed to load at start (HostApp records it), or null. */
        @JvmStatic
        val missingResourceName: String?
            get() = AppEnvironment.failedResourceName

        /** Running under tests: failures of outside services are not reported. */
        @JvmStatic
        fun isTestMode(): Boolean = core.DebugFlags.isTest
    }
}
