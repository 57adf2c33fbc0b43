package astro

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * The sun's place in the sky at a moment (GMT milliseconds, set with setTime) seen from a place on
 * the Earth: elevation above the horizon and azimuth from the north, clockwise, both in degrees.
 * Low-precision solar coordinates (Astronomical Almanac), good to about 0.01 degree for 1950-2050;
 * no refraction.
 */
class SunCalculator {
    /** Elevation above the horizon (negative below it) and azimuth, in degrees. */
    class SunPosition(@JvmField val elevation: Double, @JvmField val azimuth: Double)

    private var time = 0L
    private var rightAscension = 0.0
    private var declination = 0.0
    private var siderealDegrees = 0.0

    fun setTime(time: Long) {
        this.time = time
        // Days since J2000.0 (2000-01-01 12:00 GMT)
        val n = time / DAY_MS - 10957.5
        val meanLongitude = normalize(280.460 + 0.9856474 * n)
        val meanAnomaly = Math.toRadians(normalize(357.528 + 0.9856003 * n))
        val eclipticLongitude = Math.toRadians(meanLongitude + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly))
        val obliquity = Math.toRadians(23.439 - 0.0000004 * n)
        rightAscension = atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
        declination = asin(sin(obliquity) * sin(eclipticLongitude))
        siderealDegrees = normalize(280.46061837 + 360.98564736629 * n)
    }

    fun getTime(): Long = time

    fun getSunPosition(position: EarthPosition): SunPosition {
        val latitude = Math.toRadians(position.latitude)
        val hourAngle = Math.toRadians(siderealDegrees + position.longitude) - rightAscension
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle))
        val azimuth = atan2(sin(hourAngle), cos(hourAngle) * sin(latitude) - tan(declination) * cos(latitude))
        // atan2 above measures from the south; turn it to degrees from the north
        return SunPosition(Math.toDegrees(elevation), normalize(Math.toDegrees(azimuth) + 180.0))
    }

    private fun normalize(degrees: Double): Double {
        val d = degrees % 360.0
        return if (d < 0) d + 360.0 else d
    }

    companion object {
        private const val DAY_MS = 86400000.0
    }
}
