package astro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import time.TimeUtils

/**
 * The sun's elevation and azimuth at a few places and times, against their known values.
 */
class SunCalculatorTest {
    private val oxford = EarthPosition(51.75, -1.26)
    private val calculator = SunCalculator()

    private fun position(place: EarthPosition, year: Int, month: Int, day: Int, hour: Int, minute: Int): SunCalculator.SunPosition {
        calculator.setTime(TimeUtils.makeTime(year, month, day, hour, minute))
        return calculator.getSunPosition(place)
    }

    @Test
    fun noonElevationFollowsLatitudeAndSeason() {
        // Summer solstice noon: 90 - 51.75 + 23.44
        val summer = position(oxford, 2024, 6, 21, 12, 8)
        assertEquals(61.69, summer.elevation, 0.3)
        assertEquals(180.0, summer.azimuth, 3.0)
        // Winter solstice noon: 90 - 51.75 - 23.44
        val winter = position(oxford, 2024, 12, 21, 12, 3)
        assertEquals(14.81, winter.elevation, 0.3)
        // Equinox at the equator, solar noon on the Greenwich meridian: nearly overhead
        assertTrue(position(EarthPosition(0.0, 0.0), 2024, 3, 20, 12, 7).elevation > 88.5)
        // Sydney in its winter, local noon (UTC+10): the sun stands in the north
        val sydney = position(EarthPosition(-33.87, 151.21), 2024, 6, 21, 1, 58)
        assertEquals(32.69, sydney.elevation, 0.3)
        assertTrue(sydney.azimuth < 3.0 || sydney.azimuth > 357.0)
    }

    @Test
    fun sunIsBelowTheHorizonAtNightAndRisesInTheEast() {
        val midnight = position(oxford, 2024, 12, 21, 0, 3)
        assertEquals(-61.69, midnight.elevation, 0.5)
        // Equinox sunrise at the equator and Greenwich: about 06:07 UTC, due east
        val before = position(EarthPosition(0.0, 0.0), 2024, 3, 20, 5, 50)
        val after = position(EarthPosition(0.0, 0.0), 2024, 3, 20, 6, 25)
        assertTrue(before.elevation < 0)
        assertTrue(after.elevation > 0)
        assertEquals(90.0, after.azimuth, 2.0)
        // Evening: west
        assertEquals(270.0, position(EarthPosition(0.0, 0.0), 2024, 3, 20, 17, 0).azimuth, 2.0)
    }
}
