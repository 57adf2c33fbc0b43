package astro

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * The moon at a moment (GMT milliseconds) seen from a place on the Earth: elevation and azimuth
 * (degrees, azimuth from the north clockwise), the lit share of its disc ([MoonState.phase],
 * 0 new to 1 full) and the position angle of its bright limb ([MoonState.angle], degrees, from
 * the north through the east). Low-precision lunar and solar series (about a degree), no
 * refraction or parallax.
 */
class MoonCalculator {
    class MoonState {
        @JvmField var elevation = 0.0
        @JvmField var azimuth = 0.0
        @JvmField var phase = 0.0
        @JvmField var angle = 0.0
        /** True while the lit share grows (new to full). */
        @JvmField var waxing = true
    }

    fun compute(time: Long, latitude: Double, longitude: Double, out: MoonState = MoonState()): MoonState {
        val d = time / DAY_MS - 10957.5
        // moon ecliptic coordinates
        val l0 = rad(218.316 + 13.176396 * d)
        val m = rad(134.963 + 13.064993 * d)
        val f = rad(93.272 + 13.229350 * d)
        val lon = l0 + rad(6.289) * sin(m)
        val lat = rad(5.128) * sin(f)
        val dist = 385001.0 - 20905.0 * cos(m)
        val ra = rightAscension(lon, lat)
        val dec = declination(lon, lat)
        // sun
        val sm = rad(357.5291 + 0.98560028 * d)
        val c = rad(1.9148 * sin(sm) + 0.02 * sin(2 * sm) + 0.0003 * sin(3 * sm))
        val sunLon = sm + c + rad(102.9372) + Math.PI
        val sra = rightAscension(sunLon, 0.0)
        val sdec = declination(sunLon, 0.0)

        val phi = rad(latitude)
        val h = rad(280.16 + 360.9856235 * d) + rad(longitude) - ra
        out.elevation = Math.toDegrees(asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h)))
        val az = atan2(sin(h), cos(h) * sin(phi) - tan(dec) * cos(phi))
        out.azimuth = normalize(Math.toDegrees(az) + 180.0)

        val sunDist = 149598000.0
        val elong = acos((sin(sdec) * sin(dec) + cos(sdec) * cos(dec) * cos(sra - ra)).coerceIn(-1.0, 1.0))
        val inc = atan2(sunDist * sin(elong), dist - sunDist * cos(elong))
        val limb = atan2(cos(sdec) * sin(sra - ra), sin(sdec) * cos(dec) - cos(sdec) * sin(dec) * cos(sra - ra))
        out.phase = (1 + cos(inc)) / 2
        out.angle = normalize(Math.toDegrees(limb))
        out.waxing = limb < 0
        return out
    }

    private fun rightAscension(l: Double, b: Double): Double = atan2(sin(l) * cos(E) - tan(b) * sin(E), cos(l))

    private fun declination(l: Double, b: Double): Double = asin(sin(b) * cos(E) + cos(b) * sin(E) * sin(l))

    private fun rad(deg: Double) = Math.toRadians(deg)

    private fun normalize(degrees: Double): Double {
        val v = degrees % 360.0
        return if (v < 0) v + 360.0 else v
    }

    companion object {
        private const val DAY_MS = 86400000.0
        /** Obliquity of the ecliptic, radians. */
        private val E = Math.toRadians(23.4397)
    }
}
