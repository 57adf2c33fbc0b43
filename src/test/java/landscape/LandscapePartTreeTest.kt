/*
 * Exercises the landscape part tree and the colour context that drives it, on a test renderer with
 * a bare stage. RecordingPart logs each lifecycle hook it receives and keeps the last update
 * delta. TestLandscape adds the given parts to its controller during init, so a test can follow
 * load, attachListeners, setPlay, visibility, detachListeners and dispose2 through those logs.
 * Context changes reach parts only after apply(), and only while the parts are attached. The sky
 * and light tests drive SkyModel and ColorTransformHelper at latitude 51.5, longitude 0, at UTC
 * instants built by utc().
 */
package landscape

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import astro.EarthPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import teltebex.SkyModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LandscapePartTreeTest {
    /** A part that records what the tree does to it. */
    class RecordingPart(path: String) : LandscapePart(path) {
        /**
         * Entries are appended in hook order, so the last entry is the most recent event the tree
         * sent.
         */
        val log = ArrayList<String>()
        /**
         * Only the latest delta is kept; tests reset it to null to see whether a later apply()
         * sends any update at all.
         */
        var lastDelta: TimeDelta? = null

        override fun onAttached() { log.add("attached") }
        override fun onDetachShallow() { log.add("detached") }
        override fun onVisibilityChanged(isVisible: Boolean) { log.add("play=$isVisible") }
        override fun onUpdate(delta: TimeDelta) { lastDelta = delta }
        override fun onDisposed() { log.add("disposed") }
    }

    /**
     * Parts join the controller only when load() runs doInit, so before attachListeners they are
     * neither started nor attached.
     */
    class TestLandscape(private val parts: List<LandscapePart>) : LandscapeView() {
        override fun doInit() {
            parts.forEach { controller.addChild2(it) }
        }
    }

    /**
     * A fresh renderer and stage per call keep context state from carrying over between tests.
     */
    private fun newContext(): ColorTransformHelper {
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        return ColorTransformHelper(renderer)
    }

    @Test
    fun partTreeAttachesPlaysDetachesAndDisposes() {
        val context = newContext()
        val tree = RecordingPart("tree")
        val leaf = RecordingPart("leaf")
        tree.addChild2(leaf)
        val landscape = TestLandscape(listOf(tree))
        landscape.load(context, LandscapeInfo("test"))
        // Parts start as they attach, once preloaded (these have nothing to preload).
        assertFalse(tree.started || leaf.started || tree.attached)

        // Attaching works down the subtree: the leaf is started and attached because its parent
        // is, with no call of its own.
        landscape.attachListeners()
        assertTrue(tree.started && leaf.started && tree.attached && leaf.attached)
        // With no picture to find them in, the parts make their own containers at their paths.
        val treeSprite = landscape.getChildByNameOrNull("tree") as DisplayContainer
        assertSame(treeSprite, tree.sprite)
        assertSame(leaf.sprite, treeSprite.getChildByNameOrNull("leaf"))
        assertEquals(listOf("attached"), tree.log)

        // The play flag reaches each part, the leaf included, through onVisibilityChanged.
        landscape.setPlay(true)
        assertTrue(landscape.isPlay)
        assertTrue(tree.isPlaying())
        assertEquals("play=true", tree.log.last())
        assertEquals("play=true", leaf.log.last())
        landscape.setPlay(false)
        assertEquals("play=false", leaf.log.last())

        // Hiding a part detaches it with its children and takes its container out of the
        // landscape; showing it attaches both again.
        tree.setVisible2(false)
        assertFalse(tree.attached || leaf.attached)
        assertNull(landscape.getChildByNameOrNull("tree"))
        tree.setVisible2(true)
        assertTrue(tree.attached && leaf.attached)

        // Detaching the listeners calls only the shallow hook, so the log ends with "detached" and
        // not "disposed".
        landscape.detachListeners()
        assertFalse(tree.attached)
        assertEquals("detached", tree.log.last())

        // Disposing reaches the children and also unlinks the part from its parent and from the
        // controller's children.
        tree.dispose2()
        assertTrue(tree.disposed && leaf.disposed)
        assertNull(tree.parent)
        assertTrue(landscape.controller.children.none { it === tree })
        assertTrue(leaf.log.contains("disposed"))
    }

    @Test
    fun seasonTimeAndWeatherChangesReachTheParts() {
        val context = newContext()
        val part = RecordingPart("ground")
        val landscape = TestLandscape(listOf(part))
        landscape.load(context, LandscapeInfo("test"))
        landscape.attachListeners()

        // A season change flags only season in the delta; time stays false.
        context.setSeason("winter")
        context.apply()
        val seasonDelta = checkNotNull(part.lastDelta)
        assertTrue(seasonDelta.season)
        assertFalse(seasonDelta.time)
        assertEquals("winter", context.season)

        // A new time sets both the time and the light flags, since the light follows the sun's
        // position at that time.
        context.setTime(utc(2024, Calendar.JUNE, 21, 12))
        context.apply()
        assertTrue(part.lastDelta!!.time && part.lastDelta!!.light)

        // A cover of 100 is read as an overcast of 1 in the context's sky.
        val w = MomentWeather()
        w.sky.cover = 100f
        context.setWeather(w)
        context.apply()
        assertTrue(part.lastDelta!!.weather)
        assertEquals(1f, context.sky.overcast, 0f)

        // Nothing changed: no update goes out.
        part.lastDelta = null
        context.apply()
        assertNull(part.lastDelta)

        // A detached part gets no updates.
        landscape.detachListeners()
        context.setSeason("spring")
        context.apply()
        assertNull(part.lastDelta)
    }

    @Test
    fun skyColourFollowsSunElevationAndOvercast() {
        val sky = SkyModel()
        // With the place fixed, the sun's elevation at each UTC instant is known: above 55 degrees
        // at noon on 21 June, below -10 at midnight.
        sky.setPlace(EarthPosition(51.5, 0.0))

        sky.setTime(utc(2024, Calendar.JUNE, 21, 12))
        sky.update()
        assertTrue(sky.getSunElevation() > 55f)
        val noon = sky.getSkyColor(0f)
        assertTrue("blue zenith at noon", blue(noon) > red(noon) && blue(noon) > 150)
        assertTrue(sky.isSunVisible())

        sky.setTime(utc(2024, Calendar.JUNE, 21, 0))
        sky.update()
        assertTrue(sky.getSunElevation() < -10f)
        val night = sky.getSkyColor(0f)
        assertTrue("dark zenith at night", red(night) + green(night) + blue(night) < red(noon) + green(noon) + blue(noon) - 200)
        assertFalse(sky.isSunVisible())

        // The low sun is warmer (less blue) than the high sun.
        sky.setTime(utc(2024, Calendar.JUNE, 21, 3, 50))
        sky.update()
        assertTrue(sky.getSunElevation() in -1f..4f)
        assertTrue(blue(sky.getSunColor()) < 255)

        sky.setTime(utc(2024, Calendar.JUNE, 21, 12))
        // Full overcast turns the noon sky grey, with red, green and blue within 2 of each other,
        // and hides the sun.
        sky.setOvercast(1f)
        sky.update()
        val grey = sky.getSkyColor(0f)
        assertTrue("overcast is grey", Math.abs(red(grey) - blue(grey)) <= 2 && Math.abs(green(grey) - blue(grey)) <= 2)
        assertFalse(sky.isSunVisible())
    }

    @Test
    fun contextLightDimsGroundSpritesAtNight() {
        val context = newContext()
        context.setPlace(EarthPosition(51.5, 0.0))
        context.setTime(utc(2024, Calendar.JUNE, 21, 12))
        context.apply()
        // applyTransform fills an eight-value array for a sprite class; the test reads only
        // indices 0 and 2. Ground is dimmed at night, while "light" keeps 1 at index 0.
        val day = FloatArray(8)
        context.applyTransform(day, 1f, "ground")
        context.setTime(utc(2024, Calendar.JUNE, 21, 0))
        context.apply()
        val night = FloatArray(8)
        context.applyTransform(night, 1f, "ground")
        assertEquals(1f, day[0], 0.001f)
        assertTrue(night[0] < 0.3f && night[2] < 0.4f)
        val lamp = FloatArray(8)
        context.applyTransform(lamp, 1f, "light")
        assertEquals(1f, lamp[0], 0f)
        assertNotNull(context.light)
    }

    /**
     * Colours are packed as 0xRRGGBB ints; each shift and mask takes one 8-bit channel, e.g.
     * 0x3366FF gives red 0x33, green 0x66, blue 0xFF.
     */
    private fun red(c: Int) = c shr 16 and 0xff
    private fun green(c: Int) = c shr 8 and 0xff
    private fun blue(c: Int) = c and 0xff

    /**
     * clear() zeroes seconds and milliseconds so the result falls exactly on the minute; the month
     * is Calendar's zero-based constant.
     */
    private fun utc(y: Int, m: Int, d: Int, h: Int, min: Int = 0): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(y, m, d, h, min)
        return c.timeInMillis
    }
}
