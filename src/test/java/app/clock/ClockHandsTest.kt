package app.clock

import app.thunder.ColorTransformHelper
import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class ClockHandsTest {
    class EmptyLandscape : LandscapeView() {
        override fun doInit() {}
    }

    // the app's context first: the landscape's context reaches the app's model, which reads its options
    private val context = core.ContextHolder.setContext(org.robolectric.RuntimeEnvironment.getApplication())
        .let { ColorTransformHelper(TestRenderer().also { it.stage = TestStage(it) }) }
    private val hour = DisplayContainer().also { it.name = "hour_handle" }
    private val minute = DisplayContainer().also { it.name = "minute_handle" }
    private val face = DisplayContainer().also {
        it.addChild(hour)
        it.addChild(minute)
    }

    private fun newClock(): ClockController {
        val landscape = EmptyLandscape()
        landscape.load(context, LandscapeInfo("clock-test"))
        return ClockController(landscape, face)
    }

    private fun degrees(radians: Float): Float = (radians * 180 / PI).toFloat()

    private fun assertHands(hourDegrees: Float, minuteDegrees: Float) {
        assertEquals(hourDegrees, degrees(hour.getRotation()), 0.01f)
        assertEquals(minuteDegrees, degrees(minute.getRotation()), 0.01f)
    }

    @Test
    fun handsShowThePickedTime() {
        context.moment.setTimeMs(TimeUtils.makeTime(2024, 3, 10, 3, 0))
        newClock()
        // 3:00: hour hand a quarter round, minute hand up
        assertHands(90f, 0f)
    }

    @Test
    fun handsFollowTheMomentWhenItChanges() {
        context.moment.setTimeMs(TimeUtils.makeTime(2024, 3, 10, 3, 0))
        newClock()
        // 13:30: 13.5 hours at 30 degrees an hour, 30 minutes at 6 degrees a minute
        context.moment.setTimeMs(TimeUtils.makeTime(2024, 3, 10, 13, 30))
        assertHands(405f, 180f)
        // 23:45 on the next day
        context.moment.setTimeMs(TimeUtils.makeTime(2024, 3, 11, 23, 45))
        assertHands(712.5f, 270f)
        // the seconds do not move the minute hand
        context.moment.setTimeMs(TimeUtils.makeTime(2024, 3, 11, 23, 45, 59))
        assertEquals(270f, degrees(minute.getRotation()), 0.01f)
    }

    @Test
    fun disposedClockNoLongerFollowsTheMoment() {
        context.moment.setTimeMs(TimeUtils.makeTime(2024, 3, 10, 6, 15))
        val clock = newClock()
        assertHands(187.5f, 90f)
        clock.dispose()
        context.moment.setTimeMs(TimeUtils.makeTime(2024, 3, 10, 9, 0))
        assertHands(187.5f, 90f)
    }

    @Test
    fun liveClockShowsTheCurrentTimeOnceVisible() {
        val clock = newClock()
        assertTrue(context.moment.isLive())
        clock.setVisible(true)
        val now = context.moment.getTimeMs()
        val expectedMinutes = TimeUtils.getMinutes(now) * 6f
        val expectedHours = TimeUtils.getFractionalHours(now) * 30f
        // a minute boundary may pass between the two readings (an hour's too, or midnight): allow one minute's
        // turn, across a whole turn of the hand
        fun off(expected: Float, actual: Float, turn: Float) = ((actual - expected) % turn + turn * 1.5f) % turn - turn / 2
        assertEquals(0f, off(expectedMinutes, degrees(minute.getRotation()), 360f), 6.01f)
        assertEquals(0f, off(expectedHours, degrees(hour.getRotation()), 360f), 0.51f)
        clock.setVisible(false)
        clock.dispose()
    }
}
