package app.main

import core.Logger

/**
 * The main screen's visit as the store's app indexing sees it: begun on start, ended on stop.
 * Firebase App Indexing is not available here, so the visit is only logged.
 */
class Scene(private val fragment: MainFragment) {
    private var started = false

    fun onStart() {
        if (started) return
        started = true
        Logger.log("Scene.onStart(), location=" + fragment.win.getModel().getLocation().getMainId())
    }

    fun onStop() {
        if (!started) return
        started = false
        Logger.log("Scene.onStop()")
    }

    fun dispose() = onStop()
}
