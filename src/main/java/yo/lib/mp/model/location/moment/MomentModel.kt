package yo.lib.mp.model.location.moment

import yo.lib.mp.model.weather.MomentWeather

/**
 * One moment at one place, as the landscape shows it: the sun's position, the day's season and
 * the weather. setMoment() recomputes the sky and the day; the weather is filled by its loader.
 */
class MomentModel {
    val astro = MomentAstro()
    val day = MomentDay()
    val weather = MomentWeather()

    /** Where the sun and the moon stand at this moment. */
    val sunMoonState: SunMoonState
        get() = astro.getSunMoonState()

    /** Moves the moment shown: live, or a time the user picked (e.g. by swiping the landscape). */
    val momentController = MomentController()
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set
    var timeMs = 0L
        private set

    fun setMoment(latitude: Double, longitude: Double, timeMs: Long) {
        this.latitude = latitude
        this.longitude = longitude
        this.timeMs = timeMs
        astro.update(latitude, longitude, timeMs)
        day.update(latitude, timeMs)
    }
}
