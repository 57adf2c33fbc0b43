package yo.lib.mp.model.location.moment

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * The sun's place in the sky of a moment: its elevation in degrees above the horizon at a
 * location and time (NOAA's low-precision formulas, good to about a degree), and whether it is
 * rising through the twilight band right now.
 */
class MomentAstro {
    /** Follows the current time (the wallpaper's moment). */
    var isLiveTracking = false

    @get:JvmName("sunMoonStateValue")
    val sunMoonState = SunMoonState()

    /** True while the sun climbs between 6 degrees below and 6 degrees above the horizon. */
    var isSunRising = false
        private set

    fun getSunMoonState(): SunMoonState = sunMoonState

    private var isSunSetting = false

    /** The sun goes down, low in the sky (10 degrees up to 3 below the horizon): time to watch the sunset. */
    fun isSunsetWatchingTime(): Boolean = isSunSetting && sunMoonState.sun.elevation in -3.0..10.0

    fun update(latitude: Double, longitude: Double, timeMs: Long) {
        val elevation = sunElevation(latitude, longitude, timeMs)
        sunMoonState.sun.elevation = elevation
        val later = sunElevation(latitude, longitude, timeMs + 10 * 60 * 1000L)
        isSunRising = later > elevation && elevation > -6.0 && elevation < 6.0
        isSunSetting = later < elevation
        val m = moonCalculator.compute(timeMs, latitude, longitude, moonState)
        sunMoonState.moon.elevation = m.elevation
        sunMoonState.moon.azimuth = m.azimuth
        sunMoonState.moonPhase = m.phase
        sunMoonState.moonAngle = m.angle
    }

    private val moonCalculator = astro.MoonCalculator()
    private val moonState = astro.MoonCalculator.MoonState()

    companion object {
        private const val RAD = PI / 180.0

        /** Sun elevation in degrees at the given latitude, longitude (east positive) and UTC time. */
        @JvmStatic
        fun sunElevation(latitude: Double, longitude: Double, timeMs: Long): Double {
            val days = timeMs / 86_400_000.0 + 2440587.5 - 2451545.0
            val meanLongitude = (280.460 + 0.9856474 * days) % 360.0
            val meanAnomaly = ((357.528 + 0.9856003 * days) % 360.0) * RAD
            val eclipticLongitude = (meanLongitude + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly)) * RAD
            val obliquity = (23.439 - 0.0000004 * days) * RAD
            val declination = asin(sin(obliquity) * sin(eclipticLongitude))
            val rightAscension = kotlin.math.atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
            val siderealDegrees = (280.46061837 + 360.98564736629 * days + longitude) % 360.0
            val hourAngle = siderealDegrees * RAD - rightAscension
            val lat = latitude * RAD
            val elevation = asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(hourAngle))
            return elevation / RAD
        }
    }
}

/**
 * Where the sun and the moon stand for a moment, and how much of the moon is lit.
 */
class SunMoonState {
    val sun = Body()

    /** The sun under the name the sky parts read it by. */
    val sunPosition: Body
        get() = sun

    val moon = Body()

    /** Lit share of the moon's disc, 0 (new) to 1 (full). */
    var moonPhase = 0.0

    /** Position angle of the moon's bright limb, degrees from the north through the east. */
    var moonAngle = 0.0

    /** A sky body's position; elevation in degrees, NaN while unknown. */
    class Body {
        var elevation = Double.NaN
        /** Degrees from the north, clockwise; NaN while unknown. */
        var azimuth = Double.NaN
    }
}
