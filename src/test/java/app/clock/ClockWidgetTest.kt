/*
 * Places a ClockWidget inside a minimal landscape with a named display tree holding a face and two
 * handles. It then drives time through both the moment and the landscape context. Each test sets a
 * UTC instant and lets the context apply it. It then reads back the rotations the widget leaves on
 * the handles, or the color transforms that follow the context's light state.
 */
package app.clock

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import landscape.LandscapeView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI

/** The clock widget placed in a landscape follows the context's time and its lamps. */
@RunWith(RobolectricTestRunner::class)
class ClockWidgetTest {
    /**
     * Adds the widget to the landscape's controller during init, so it is wired up inside load
     * rather than by the test.
     */
    class ClockLandscape(private val widget: ClockWidget) : LandscapeView() {
        override fun doInit() {
            controller.addChild2(widget)
        }
    }

    // the app's context first: the landscape's context reaches the app's model, which reads its options
    private val context = core.ContextHolder.setContext(org.robolectric.RuntimeEnvironment.getApplication())
        .let { ColorTransformHelper(TestRenderer().also { it.stage = TestStage(it) }) }
    private val face = DisplayContainer().also { it.name = "face" }
    private val hour = DisplayContainer().also { it.name = "hour_handle" }
    private val minute = DisplayContainer().also { it.name = "minute_handle" }
    private val clock = DisplayContainer().also {
        it.name = "clock"
        it.addChild(face)
        it.addChild(hour)
        it.addChild(minute)
    }

    /**
     * Builds a UTC instant with Calendar's zero-based month (Calendar.JUNE); clear() runs first so
     * seconds and milliseconds are zero and the hands land on exact degrees.
     */
    private fun utc(y: Int, m: Int, d: Int, h: Int, min: Int = 0): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(y, m, d, h, min)
        return c.timeInMillis
    }

    /**
     * Folds whole turns away with % 360, since the hour rotation keeps counting past a full turn
     * (ClockHandsTest expects 405 at 13:30): 14:20 is 14.333 hours, times 30 gives 430, read here
     * as 70.
     */
    private fun degrees(radians: Float): Float = (radians * 180 / PI).toFloat() % 360f

    /**
     * Moves the moment and the context to the same instant, then applies the context, so the hands
     * and the light state both reflect that time before any assertion.
     */
    private fun showTime(ms: Long) {
        context.moment.setTimeMs(ms)
        context.setTime(ms)
        context.apply()
    }

    private fun newWidget(): ClockWidget {
        // The place, latitude 51.5 and longitude 0, is set before load; there the noon case below
        // falls in daylight and the 23:00 case at night.
        context.setPlace(EarthPosition(51.5, 0.0))
        val widget = ClockWidget("clock", 310f)
        val landscape = ClockLandscape(widget)
        // The named clock tree joins the landscape before load, so it is already there when doInit
        // adds the widget.
        landscape.addChild(clock)
        landscape.load(context, LandscapeInfo("clock-widget-test"))
        landscape.attachListeners()
        landscape.activate()
        return widget
    }

    @Test
    fun handsFollowTheLandscapeTime() {
        val widget = newWidget()
        assertTrue(widget.attached)
        showTime(utc(2024, Calendar.JUNE, 21, 9, 0))
        assertEquals(270f, degrees(hour.getRotation()), 0.01f)
        assertEquals(0f, degrees(minute.getRotation()), 0.01f)
        showTime(utc(2024, Calendar.JUNE, 21, 14, 20))
        // 14:20 is 2:20 on the face: 70 degrees for the hour hand, 120 for the minutes
        assertEquals(70f, degrees(hour.getRotation()), 0.01f)
        assertEquals(120f, degrees(minute.getRotation()), 0.01f)
    }

    @Test
    fun faceIsLitAtNightAndHandsKeepTheDayTint() {
        newWidget()
        showTime(utc(2024, Calendar.JUNE, 21, 12))
        assertFalse(context.light.isOn())
        val dayFace = face.getColorTransform()!!
        // in daylight the face and the hands share the day tint
        assertArrayEquals(dayFace, hour.getColorTransform(), 0f)
        assertArrayEquals(dayFace, minute.getColorTransform(), 0f)

        showTime(utc(2024, Calendar.JUNE, 21, 23))
        assertTrue(context.light.isOn())
        val nightFace = face.getColorTransform()!!
        val nightHands = hour.getColorTransform()!!
        assertFalse(nightFace.contentEquals(nightHands))
        // the lit face stays bright; the hands are darkened by the night ambient light
        assertTrue(nightFace[0] > 0.95f)
        assertTrue(nightHands[0] < nightFace[0])
    }
}
