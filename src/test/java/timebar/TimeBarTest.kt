package timebar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.RsInputEvent
import rs.lib.mp.pixi.RsMotionEvent
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/** The time bar maps its x to the moment's time and back, and a tap moves the model's moment, never into the past. */
@RunWith(RobolectricTestRunner::class)
class TimeBarTest {
    private val hour = 3600000L
    private val model = MomentModel(Location(LocationManager(), "test"), "timebar")
    private val bar = TimeBar(model.location, model).also { it.setSize(500f, 40f) }
    private val tomorrow = TimeUtils.startOfDay(TimeUtils.localNow(0f)) + 24 * hour


    private fun tap(fromX: Float, toX: Float) {
        bar.onMotion.dispatch(RsMotionEvent(RsInputEvent.ACTION_DOWN, fromX, 10f))
        bar.onMotion.dispatch(RsMotionEvent(RsInputEvent.ACTION_UP, toX, 10f))
    }

    @Test
    fun anotherDaySpansTheBarBetweenItsMargins() {
        model.moment.setTimeMs(tomorrow + 9 * hour)
        // 400 px between the 50 px margins hold the 24 hours
        assertEquals(tomorrow + 12 * hour, bar.xToTime(250f))
        assertEquals(tomorrow + 18 * hour, bar.xToTime(350f))
        assertEquals(250f, bar.timeToX(tomorrow + 12 * hour), 0.01f)
        assertEquals(50f, bar.timeToX(tomorrow), 0.01f)
    }

    @Test
    fun tapMovesTheModelsMomentAndSnapsToNowInsteadOfThePast() {
        model.moment.setTimeMs(tomorrow + hour)
        // a quarter of the width is six hours, counted from the pressed point's time (12:00)
        tap(250f, 350f)
        assertFalse(model.moment.isLive())
        assertEquals(tomorrow + 18 * hour, model.moment.getTimeMs())

        // a day and a half back lands before now: the moment goes live
        tap(250f, -350f)
        assertTrue(model.moment.isLive())
    }

    @Test
    fun reversedBarMapsTodaysSqueezedTailToTodayAndNotToMidnight() {
        // a place where it is 16:00 now, so the rest of today is squeezed before tomorrow's label
        val offsetHours = 16 - TimeUtils.hoursOf(TimeUtils.getGmt()).toInt()
        model.moment.setTimeZoneOffsetMs(offsetHours * hour)
        model.moment.setLive()
        bar.setReversed(true)
        val now = TimeUtils.localNow(model.moment.timeZone)
        assertTrue(bar.xToTime(50f) <= now)
    }
}
