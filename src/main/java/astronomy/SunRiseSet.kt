package astronomy

import astro.EarthPosition
import yo.lib.mp.model.location.moment.SunRiseSetTime

/**
 * Sunrise and sunset of one day at a place: the day starting at the GMT instant [utcMidnight]
 * (the local midnight) at [position], whose clock runs [timeZone] hours ahead of GMT. The times
 * are milliseconds after the local midnight; 0 when the sun does not rise or set that day.
 */
class SunRiseSet(position: EarthPosition, utcMidnight: Long, timeZone: Float, val name: String) {
    private val times = SunRiseSetTime()
    private val localMidnight: Long

    init {
        val offset = (timeZone * 3600000f).toLong()
        localMidnight = utcMidnight + offset
        // Noon of the day, so that the day computed is this one.
        times.update(position.latitude, position.longitude, utcMidnight + DAY_MS / 2, offset)
    }

    fun sunriseTime(): Long = times.getSunriseTime().let { if (it == 0L) 0L else it - localMidnight }

    fun sunsetTime(): Long = times.getSunsetTime().let { if (it == 0L) 0L else it - localMidnight }

    companion object {
        private const val DAY_MS = 86400000L
    }
}
