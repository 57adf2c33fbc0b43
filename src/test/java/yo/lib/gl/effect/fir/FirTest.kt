/*
 * Robolectric tests for the fir effect, built on small DisplayContainer trees that carry the child
 * names Fir looks up: trunk, snow, garland with bulbs, and branches with bodies. A NewYearMonitor
 * fed with fixed UTC noons decides whether the garland is shown. A FrameTicker driven by hand
 * moves the bulb chase and the branch sway, while the whole-tree bend runs on the main looper's
 * clock. Every test disposes the Fir it creates.
 */
package yo.lib.gl.effect.fir

import color.ColorTransforms
import newyear.NewYearMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import random.Random2
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import timer.FrameTicker
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FirTest {
    /**
     * Returns noon UTC on the given day. The month is Calendar's zero-based constant. clear()
     * zeroes every other field, so the result has no leftover seconds or milliseconds.
     */
    private fun date(y: Int, m: Int, d: Int): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(y, m, d, 12, 0)
        return c.timeInMillis
    }

    /**
     * Builds a named container and attaches the given children in order, matching the names Fir
     * looks up.
     */
    private fun named(name: String, vararg children: DisplayContainer) = DisplayContainer().also { c ->
        c.name = name
        children.forEach { c.addChild(it) }
    }

    /**
     * A garland of six bitmaps named bulb0 to bulb5, enough for two rounds of the three-bulb
     * chase.
     */
    private fun garland(): DisplayContainer {
        val g = named("garland")
        repeat(6) { g.addChild(Bitmap2(null).also { b -> b.name = "bulb$it" }) }
        return g
    }

    @Test
    fun garlandHangsOnTheFirOnlyAroundNewYear() {
        val monitor = NewYearMonitor()
        val garland = garland()
        val fir = named("fir", named("trunk"), named("snow1"), garland, named("branch1", named("body")))
        monitor.setLocalTime(date(2024, Calendar.DECEMBER, 31))
        val tree = Fir(fir, FrameTicker(), false, monitor)
        assertTrue(garland.isVisible)
        // While the garland hangs, the "snow1" child is hidden.
        assertFalse(fir.getChildByNameOrNull("snow1")!!.isVisible)

        val seen = ArrayList<Boolean>()
        // The listener is added after construction, so the state set at start-up is not recorded.
        monitor.onChange.add(rs.lib.mp.event.EventListener<Any?> { seen.add(monitor.isNewYear) })
        // Taken together, these days show the garland from the twentieth of December through the
        // tenth of January and hidden outside that span, with both ends included.
        for ((day, shown) in listOf(
            date(2025, Calendar.JANUARY, 10) to true,
            date(2025, Calendar.JANUARY, 11) to false,
            date(2025, Calendar.JULY, 1) to false,
            date(2025, Calendar.DECEMBER, 19) to false,
            date(2025, Calendar.DECEMBER, 20) to true,
        )) {
            monitor.setLocalTime(day)
            assertEquals("day $day", shown, garland.isVisible)
        }
        // told only on a change
        assertEquals(listOf(false, true), seen)
        tree.dispose()
    }

    @Test
    fun garlandBulbsChaseAndGlowAtNight() {
        val monitor = NewYearMonitor()
        monitor.setLocalTime(date(2024, Calendar.DECEMBER, 25))
        val garland = garland()
        val ticker = FrameTicker()
        val tree = Fir(named("fir", named("trunk"), garland), ticker, true, monitor)
        // The same transform, with its first entry set to 0.3, is used for all three light inputs;
        // the last argument of updateLight chooses night (true) or day (false).
        val dim = ColorTransforms.create().also { it[0] = 0.3f }
        // The chase only advances while the tree plays.
        tree.isPlay = true
        tree.updateLight(dim, dim, dim, true)
        val bulbs = garland.children
        // phase 0: every third bulb, from the first, is dark and takes the night light
        assertNotNull(bulbs[0].colorTransform)
        assertNull(bulbs[1].colorTransform)
        assertNotNull(bulbs[3].colorTransform)
        // After 200 ms the step has not yet ended, so bulb 0 is still dark.
        ticker.tick(200)
        assertNotNull(bulbs[0].colorTransform)
        ticker.tick(200)
        // one step of 400 ms: the dark bulbs moved back by one
        assertNull(bulbs[0].colorTransform)
        assertNotNull(bulbs[2].colorTransform)

        // By day no bulb glows.
        tree.updateLight(dim, dim, dim, false)
        // By day every bulb has a transform, the lit ones included.
        assertTrue(bulbs.all { it.colorTransform != null })

        // Stopped, the chase stands still.
        tree.isPlay = false
        tree.updateLight(dim, dim, dim, true)
        // Records which bulbs are lit, so any movement of the chase while stopped would change the
        // list.
        val before = bulbs.map { it.colorTransform == null }
        ticker.tick(2000)
        assertEquals(before, bulbs.map { it.colorTransform == null })
        tree.dispose()
    }

    @Test
    fun branchesSwayAndTheTreeBendsWithTheWind() {
        // A fixed seed makes the sway repeatable between runs.
        Random2.generator = Random(5)
        val branch = named("branch1", named("body"))
        val fir = named("fir", named("trunk"), branch)
        val ticker = FrameTicker()
        val tree = Fir(fir, ticker, false, NewYearMonitor())
        tree.isPlay = true
        tree.setWindSpeedMs(8f)
        // Twenty frames of 16 ms, 320 ms in all, are enough to move the branch off zero.
        repeat(20) { ticker.tick(16) }
        assertNotEquals(0f, branch.rotation)
        // the stick bends the whole tree downwind on the looper's clock
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        // A positive rotation is the downwind bend.
        assertTrue("bent ${fir.rotation}", fir.rotation > 0f)
        tree.dispose()

        // the wind told before the tree plays bends it too, once it plays
        val calm = named("fir", named("trunk"))
        val windFirst = Fir(calm, ticker, false, NewYearMonitor())
        // The wind speed is set before play starts; the bend must still happen once play begins.
        windFirst.setWindSpeedMs(8f)
        windFirst.isPlay = true
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue("bent ${calm.rotation}", calm.rotation > 0f)
        windFirst.dispose()
    }
}
