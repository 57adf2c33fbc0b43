package appstate

import yo.lib.mp.model.YoModel

/** How many times the app has been launched, this launch included (as the main screen stored it). */
object AppStartup {
    @JvmField
    var launchCount: Long = YoModel.settings.readLong("launchCount", 0L)
}
