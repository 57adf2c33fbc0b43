package yo.lib.mp.model.location.moment

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Sunrise and sunset of a day at a place (the sunrise equation, good to a minute or two), as local
 * times (the place's wall clock written as GMT, see TimeUtils); 0 when the sun does not rise or set that day (polar day or night).
 */
class SunRiseSetTime {
    private var rise = 0L
    private var set = 0L

    /** The sunrise's time of day (ms after local midnight). */
    fun getRise(): Long = Math.floorMod(rise, DAY_MS)

    /** The sunrise, local time; 0 when the sun does not rise. */
    fun getSunriseTime(): Long = rise

    /** The sunset, local time; 0 when the sun does not set. */
    fun getSunsetTime(): Long = set

    /**
     * Computes the day of [timeMs] (GMT) at [latitude], [longitude] (east positive), whose local
     * time is GMT plus [offsetMs].
     */
    fun update(latitude: Double, longitude: Double, timeMs: Long, offsetMs: Long) {
        val localDayStart = Math.floorDiv(timeMs + offsetMs, DAY_MS) * DAY_MS
        val noonGmt = localDayStart + DAY_MS / 2 - offsetMs
        val n = (noonGmt / DAY_MS.toDouble() + 2440587.5 - 2451545.0 + longitude / 360.0).roundToLong()
        val jStar = n - longitude / 360.0
        val m = (357.5291 + 0.98560028 * jStar) % 360.0 * RAD
        val c = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val lambda = (m / RAD + c + 180.0 + 102.9372) % 360.0 * RAD
        val transit = 2451545.0 + jStar + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda)
        val declination = asin(sin(lambda) * sin(23.4397 * RAD))
        val lat = latitude * RAD
        val cosHour = (sin(-0.833 * RAD) - sin(lat) * sin(declination)) / (cos(lat) * cos(declination))
        if (abs(cosHour) > 1.0) {
            rise = 0L
            set = 0L
            return
        }
        val hour = acos(cosHour) / RAD
        rise = toMs(transit - hour / 360.0) + offsetMs
        set = toMs(transit + hour / 360.0) + offsetMs
    }

    private fun toMs(julian: Double): Long = ((julian - 2440587.5) * DAY_MS).roundToLong()

    companion object {
        private const val DAY_MS = 86400000L
        private const val RAD = PI / 180.0
    }
}
