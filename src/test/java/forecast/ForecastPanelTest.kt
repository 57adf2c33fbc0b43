/*
 * Checks that a forecast panel fed a weather cache record shows one tile per forecast day and
 * follows a time bar built on the same moment model. Four intervals spread over three days are
 * parsed into the record, and the model's moment is set into the second day. The test expects the
 * second tile to be selected, today's tile to carry the warmest interval, a tap on the third tile
 * to move the moment to that day's interval, and a tap on today's tile to make the moment live
 * again.
 */
package forecast

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils
import timebar.TimeBar
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import java.time.Instant

/** The forecast panel shows a tile a day of the forecast record, follows the time bar's day and moves it on a tap. */
@RunWith(RobolectricTestRunner::class)
class ForecastPanelTest {
    /**
     * One hour in milliseconds, so offsets read as hours from today's start.
     */
    private val hour = 3600000L
    private val today = TimeUtils.getDayStart(TimeUtils.now())

    /**
     * Builds one interval's JSON, with the time as the ISO-8601 text of Instant and the
     * temperature as a quoted string.
     */
    private fun interval(time: Long, temperature: Int) =
        """{"time":"${Instant.ofEpochMilli(time)}","temperature":"$temperature"}"""

    @Test
    fun oneTilePerDayWithTheDaysWarmestWeatherAndTheTimeBarsDaySelected() {
        val record = WeatherCacheRecord(WeatherRequest("gn:1", "forecast"))
        // Intervals at 6 h and 15 h fall on today, 30 h on tomorrow and 60 h on the day after, so
        // three days in all.
        record.update(Json.parseToJsonElement("""{"intervals":[${listOf(
            interval(today + 6 * hour, 5), interval(today + 15 * hour, 9),
            interval(today + 30 * hour, 3), interval(today + 60 * hour, 7)).joinToString(",")}]}""").jsonObject, TimeUtils.now())
        val model = MomentModel(Location(LocationManager(), "test"), "forecast")
        // 34 h after today's start lies in tomorrow, which is why the second tile is expected to
        // be selected.
        model.moment.setTimeMs(today + 34 * hour)
        val panel = ForecastPanel()
        panel.setTimeBar(TimeBar(model.location, model))
        panel.setRecord(record)

        val tiles = panel.getTiles()
        assertEquals(listOf(today, today + 24 * hour, today + 48 * hour), tiles.map { it.dayStart })
        assertTrue(tiles[0].isToday)
        assertTrue(tiles[1].isTomorrow)
        // Of today's readings, 5 and 9, the tile is expected to show 9.
        assertEquals(9f, tiles[0].weather!!.temperature.getValue())
        assertEquals(listOf(false, true, false), tiles.map { it.selected })

        // Selection is switched on before the taps that are expected to move the moment.
        panel.setSelectable(true)
        tiles[2].onClick.dispatch(tiles[2])
        // The only interval on the third day is at 60 h, and the tap is expected to move the
        // moment there.
        assertEquals(today + 60 * hour, model.moment.getTimeMs())
        assertEquals(listOf(false, false, true), tiles.map { it.selected })
        tiles[0].onClick.dispatch(tiles[0])
        // Tapping today's tile is expected to return the moment to live rather than to a fixed
        // time.
        assertTrue(model.moment.isLive())
        assertFalse(tiles[2].selected)
    }
}
