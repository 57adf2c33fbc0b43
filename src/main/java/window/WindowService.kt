package window

import android.app.Application
import android.content.res.Configuration
import rs.lib.mp.event.Signal

/** The app's windows: follows the system night mode and tells the screens when it changes. */
class WindowService(private val application: Application) {
    @JvmField
    val onNightModeChange = Signal<Any?>()

    var isNightMode = false
        private set

    var isStarted = false
        private set

    fun start() {
        isStarted = true
        isNightMode = readNightMode()
    }

    fun onNightModeChanged() {
        isNightMode = readNightMode()
        onNightModeChange.dispatch(isNightMode)
    }

    private fun readNightMode(): Boolean =
        (application.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
