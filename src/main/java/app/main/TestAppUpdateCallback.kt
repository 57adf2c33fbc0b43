/*
 * App update check callback that only logs a fixed debug line and ignores the error argument.
 */
package app.main

import core.Logger
import rs.lib.mp.RsError

internal object TestAppUpdateCallback : Function1<RsError?, Unit> {
    override fun invoke(error: RsError?) {
        logError(error)
    }

    fun logError(error: RsError?) {
        Logger.d("testAppUpdate(), callback")
    }
}
