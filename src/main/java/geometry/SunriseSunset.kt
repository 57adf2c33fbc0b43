package geometry

import astro.EarthPosition
import yo.lib.mp.model.location.moment.MomentAstro

/** The sun's place in the sky at a time (setTime, UTC ms) seen from a point of the earth. */
class SunriseSunset {
    private var time = 0L

    fun setTime(time: Long) {
        this.time = time
    }

    fun getPosition(position: EarthPosition): Position =
        Position(MomentAstro.sunElevation(position.latitude, position.longitude, time))

    /** The sun's elevation above the horizon, in degrees. */
    class Position(@JvmField val elevation: Double)
}
