package yo.window

import time.TimeUtils

/**
 * What the intent that started the activity asks for: a location, a date, a time or the live
 * moment, and a file to open. Unset date and time are NaN.
 */
open class ActivityInput {
    var locationId: String? = null
    var date: Long = TimeUtils.NaN
    var time: Long = TimeUtils.NaN
    var isLive = false

    /** A plain launch (from the launcher): home, now, nothing to open. */
    var isDefaultLaunch = true
    private var fileUri: String? = null

    fun getFileUri(): String? = fileUri

    fun setFileUri(value: String?) {
        fileUri = value
    }
}
