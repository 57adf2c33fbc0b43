package app.main

import android.content.Intent
import time.TimeUtils
import yo.activity.YoActivityInputException

/**
 * What an intent (a widget's "open") asks the main screen to show: a location, and a local day,
 * a local time or the live moment.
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

    fun readIntent(intent: Intent) {
        if (intent.action != "open") return
        locationId = intent.getStringExtra("locationId")
        val date = intent.getStringExtra("date")
        val time = intent.getStringExtra("time")
        if (date != null) {
            val parts = date.split('-').mapNotNull { it.toIntOrNull() }
            if (parts.size != 3) throw YoActivityInputException("date=$date")
            localDay = TimeUtils.makeTime(parts[0], parts[1], parts[2])
        } else if (time != null) {
            localTime = TimeUtils.parseGmt(time)
            if (localTime == TimeUtils.NaN) throw YoActivityInputException("time=$time")
        } else {
            isLive = true
        }
    }
}
