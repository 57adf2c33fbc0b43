package appstate

import yo.lib.mp.model.options.GeneralSettings

/** How many times the app has been launched, this launch included (the main screen's sessions, 1 on the first launch). */
object AppStartup {
    @JvmField
    var launchCount: Long = GeneralSettings.activitySessionCount
}
