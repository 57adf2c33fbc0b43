/*
 * Checks how LocationViewHolder.buildInfo joins a location's name, subtitle and distance into one
 * line, with the distance written in whichever unit system UnitSystemManager has selected.
 */
package yo.ui

import android.text.SpannableStringBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import units.UnitSystemManager
import weatherlist.LocationItem

/** A location row's info line: name, subtitle and the distance (km) written in the selected unit system. */
@RunWith(RobolectricTestRunner::class)
class LocationViewHolderInfoTest {
    /**
     * Renders a LocationItem with id 1 into a fresh builder, so each check sees only its own text.
     */
    private fun info(name: String?, subtitle: String?, distanceKm: Float): String {
        val li = LocationItem(1, name)
        li.subtitle = subtitle
        li.distance = distanceKm
        return LocationViewHolder.buildInfo(SpannableStringBuilder(), li).toString()
    }

    /**
     * The unit system is global, so the US choice in one test would carry into the next without
     * this reset.
     */
    @After
    fun tearDown() = UnitSystemManager.select("metric")

    @Test
    fun metricDistanceIsInKilometres() {
        UnitSystemManager.select("metric")
        assertEquals("Oslo Norway - 2.5 km", info("Oslo", "Norway", 2.5f))
        // 12.34 is written as 12, while 2.5 and 0.75 keep one decimal (0.75 rounds to 0.8); a null
        // name or subtitle drops out with its space.
        assertEquals("Oslo - 12 km", info("Oslo", null, 12.34f))
        assertEquals("0.8 km", info(null, null, 0.75f))
        // A NaN distance drops the " - " part entirely.
        assertEquals("Oslo Norway", info("Oslo", "Norway", Float.NaN))
    }

    @Test
    fun usDistanceIsInMiles() {
        UnitSystemManager.select("us")
        // 2.5 km = 1.553 mi, 20 km = 12.43 mi
        assertEquals("Oslo Norway - 1.6 mi", info("Oslo", "Norway", 2.5f))
        assertEquals("12 mi", info(null, null, 20f))
    }
}
