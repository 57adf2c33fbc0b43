package services

import core.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/** Counts the app's starts and applies what the model changed during the start. */
class StartupController {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        GeneralSettings.activitySessionCount = GeneralSettings.activitySessionCount + 1
        Logger.info("StartupController", "start, count=" + GeneralSettings.activitySessionCount)
        YoModel.options.apply()
    }
}
