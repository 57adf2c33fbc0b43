package services

import core.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/** Logs the app's start (the count of the main screen's sessions) and applies what the model changed during the start. */
class StartupController {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        // the main screen counts its sessions (MainFragment.updateActivitySessionCount): not counted twice here
        Logger.info("StartupController", "start, count=" + GeneralSettings.activitySessionCount)
        YoModel.options.apply()
    }
}
