package app.main

import android.content.Intent
import yo.activity.YoActivityInputException

/**
 * What an intent (a widget's "open", a notification, a weather link) asks the main screen to show,
 * as IntentInputParser reads it: a location, and a local day, a local time or the live moment.
 */
class PendingLaunch {
    var locationId: String? = null
        private set
    var localDay = 0L
        private set
    var localTime = 0L
        private set
    var isLive = false
        private set

    @Throws(YoActivityInputException::class)
    fun readIntent(intent: Intent) {
        val input = IntentInputParser()
        input.parseIntent(intent)
        locationId = input.locationId
        localDay = input.date
        localTime = input.time
        isLive = input.isLive
    }
}
