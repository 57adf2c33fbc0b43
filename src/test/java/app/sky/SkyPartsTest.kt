/*
 * Tests the classic sky's parts on a bare TestRenderer stage, with no launched app. setUp fixes
 * Random2's generator and builds a ColorTransformHelper placed at EarthPosition 51.5, 0.0. It also
 * builds a ClassicSky from an atlas whose XML names the moon, crown and plane frames. Each test
 * sets a UTC moment and a cloud cover through moment(), which writes time and weather to the
 * shared context and then applies them. The tests then read colours, positions or visibility from
 * the sky model and its boxes. Some idle the main looper so timed motion runs, and tearDown puts
 * the default generator back.
 */
package app.sky

import app.sky.planes.PlaneBox
import app.sky.planes.SkyPlane
import app.thunder.ColorTransformHelper
import astro.EarthPosition
import color.ColorSample
import color.ColorTransforms
import color.ColorUtils
import core.ContextHolder
import f6.AtlasData
import geom.LineSegment
import ic.ClassicSky
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import random.Random2
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import rs.lib.mp.pixi.TextureAtlas
import sky.star.StarField
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SkyPartsTest {
    /**
     * The context is shared with the sky; moment() writes to it, and the tests read its sky model
     * and astro state.
     */
    private lateinit var context: ColorTransformHelper
    private lateinit var sky: ClassicSky

    private fun atlasXml(): String {
        val b = StringBuilder("<TextureAtlas imagePath=\"sky.png\">")
        // Each sub() appends a SubTexture at origin 0,0 with the given name, width and height.
        fun sub(name: String, w: Int, h: Int) = b.append("<SubTexture name=\"$name\" x=\"0\" y=\"0\" width=\"$w\" height=\"$h\"/>")
        sub("moon_back", 64, 64)
        sub("crown", 66, 66)
        // Sixteen phase frames are added, moon_phase_00 to moon_phase_15, with the index
        // zero-padded to two digits.
        for (i in 0..15) sub("moon_phase_" + i.toString().padStart(2, '0'), 64, 64)
        sub("plane1", 20, 6)
        sub("plane_red_light", 2, 2)
        sub("plane_trace_1", 100, 2)
        b.append("</TextureAtlas>")
        return b.toString()
    }

    @Before
    fun setUp() {
        // A seeded generator makes the random draws repeat from run to run, e.g. the planes
        // already in flight in the spawn test.
        Random2.generator = Random(7)
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = TestRenderer()
        val stage = TestStage(renderer)
        // The stage is linked back to the renderer before the helper is built from that renderer.
        renderer.stage = stage
        context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        // Texture 0 of the test renderer's manager backs the atlas, and the parsed XML cuts the
        // named frames from it.
        val atlas = TextureAtlas(MpTexture(renderer.textureManager, 0), AtlasData.parse(atlasXml()))
        sky = ClassicSky(context, atlas)
        sky.setSize(1000f, 500f)
        stage.addChild(sky)
    }

    @After
    fun tearDown() {
        Random2.generator = Random.Default
    }

    /** The sky's plane box, across the sky view. */
    private fun planeBox(): PlaneBox {
        val box = PlaneBox(sky)
        box.setSize(1000f, 400f)
        sky.addChild(box)
        return box
    }

    /**
     * apply() comes last so that it sees both the new time and the new weather; a cover of 100 is
     * used as overcast and 0 as clear.
     */
    private fun moment(time: Long, cover: Float = 0f) {
        context.setTime(time)
        val w = MomentWeather()
        w.sky.cover = cover
        context.setWeather(w)
        context.apply()
    }

    @Test
    fun skyLightAndCloudColoursFollowSunElevationAndOvercast() {
        val model = context.sky
        moment(utc(2024, Calendar.JUNE, 21, 12))
        val noonClouds = model.skyColors.cloudColor()
        assertTrue(ColorUtils.luma(noonClouds) > 0.9f)
        moment(utc(2024, Calendar.JUNE, 21, 3, 50))
        val dawnClouds = model.skyColors.cloudColor()
        // a low sun lights the clouds warm: more red than blue
        assertTrue((dawnClouds shr 16 and 0xff) > (dawnClouds and 0xff))
        moment(utc(2024, Calendar.JUNE, 21, 0))
        assertTrue(ColorUtils.luma(model.skyColors.cloudColor()) < 0.15f)

        // overcast dims the light and thickens the haze
        moment(utc(2024, Calendar.JUNE, 21, 12), cover = 100f)
        assertTrue(ColorUtils.luma(model.skyColors.cloudColor()) < ColorUtils.luma(noonClouds))
        // Haze alpha is read at the same argument, 5000, for overcast and then for clear at the
        // same noon, so only the cover differs.
        val overcastHaze = model.haze.alphaAt(5000f)
        moment(utc(2024, Calendar.JUNE, 21, 12), cover = 0f)
        assertTrue(overcastHaze > model.haze.alphaAt(5000f))

        // the haze over the sky view thickens toward the horizon
        val s = ColorSample()
        val high = sky.hazeRamp.sampleAt(10f, s).alpha
        // The ramp is sampled high up at y 10 and at the model's horizonY, where the alpha must be
        // 1 within 0.001.
        val low = sky.hazeRamp.sampleAt(model.horizonY, s).alpha
        assertTrue(low > high)
        assertEquals(1f, low, 0.001f)
    }

    @Test
    fun sunBoxPlacesTheSunByElevationAndHidesItAtNight() {
        val box = SunBox(sky)
        box.setSize(1000f, 500f)
        sky.addChild(box)

        moment(utc(2024, Calendar.JUNE, 21, 12))
        // validate() lays the box out for the current moment before the sun is read.
        box.validate()
        val noonY = box.getSun().y
        // The expected point comes from the sky model, so the check is that the box follows the
        // model, not that the sun sits at fixed pixels.
        val expected = context.sky.getSunPosition(Point2())
        assertEquals(expected.y, noonY, 0.01f)
        assertTrue(box.getSun().visible)

        moment(utc(2024, Calendar.JUNE, 21, 6))
        box.validate()
        // View y grows downward, so the lower 6:00 sun must have a larger y than the noon sun.
        assertTrue("lower sun sits lower in the view", box.getSun().y > noonY)
        assertTrue(box.getSun().visible)

        moment(utc(2024, Calendar.JUNE, 21, 0))
        box.validate()
        assertFalse(box.getSun().visible)
    }

    @Test
    fun moonBoxShowsTheFullMoonAtNightAndHidesItBelowTheHorizon() {
        val box = MoonBox(sky)
        box.setSize(1000f, 500f)
        sky.addChild(box)

        // full moon of 22 June 2024, low in the south over London
        moment(utc(2024, Calendar.JUNE, 22, 0))
        val state = context.getAstro().getSunMoonState()
        // A phase above 0.97 counts as full here, and an elevation of 5 to 20 counts as low but
        // above the horizon.
        assertTrue(state.moonPhase > 0.97)
        assertTrue(state.moon.elevation in 5.0..20.0)
        box.validate()
        val moon = box.getMoon()
        assertTrue(moon.visible)
        val p = context.sky.getMoonPosition(Point2())
        assertEquals(p.x, moon.x, 0.01f)
        assertEquals(p.y, moon.y, 0.01f)
        // the full disc is lit: no shadow frame shows
        assertFalse(moon.getChildByName("shadow").visible)

        // at noon the full moon is below the horizon
        moment(utc(2024, Calendar.JUNE, 22, 12))
        box.validate()
        assertFalse(moon.visible)

        // a week later (last quarter) half the disc is shadowed
        moment(utc(2024, Calendar.JUNE, 29, 3))
        // Only the phase range is checked for this date, 0.3 to 0.7; the box is not validated
        // again.
        assertTrue(context.getAstro().getSunMoonState().moonPhase in 0.3..0.7)
    }

    @Test
    fun shootingStarsFadeInHazeAndLeaveTheField() {
        val field = StarField(sky)
        field.setSize(1000f, 200f)
        sky.addChild(field)
        moment(utc(2024, Calendar.JUNE, 21, 0))
        field.spawnShootingStar()
        val star = field.children.last()
        assertTrue(star.alpha > 0.9f)
        // Idling the main looper for 2 s runs the star's timed motion, after which it must be gone
        // from the field's children.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue("the star left the field", field.children.none { it === star })

        moment(utc(2024, Calendar.JUNE, 21, 0), cover = 100f)
        field.spawnShootingStar()
        // Under full cover a new star starts at alpha 0 within 0.001, while the clear-night star
        // started above 0.9.
        assertEquals(0f, field.children.last().alpha, 0.001f)
    }

    @Test
    fun planeCrossesTheBoxOnTheDrivenClockAndIsRemovedAtTheEnd() {
        moment(utc(2024, Calendar.JUNE, 21, 12))
        val box = planeBox()
        val plane = SkyPlane(box)
        box.addChild(plane.container)
        plane.setSpeed(20f)
        plane.setPath(LineSegment(0f, 100f, 1000f, 100f))
        val before = box.planeCount

        // Progress runs from 0 to 1 along the path: at 0 the plane is left of x 0, at 0.5 within
        // 60 of x 500, and it stays within 0.5 of the path's y of 100.
        plane.setProgress(0f)
        val startX = plane.plane.x
        plane.setProgress(0.5f)
        val midX = plane.plane.x
        assertTrue(startX < 0f)
        assertEquals(500f, midX, 60f)
        assertEquals(100f, plane.plane.y, 0.5f)
        // by day the red light is off
        assertFalse(plane.redLightImage.visible)

        // past the end, the next move tick takes the plane away
        plane.setProgress(1.01f)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(before - 1, box.planeCount)
        assertTrue(box.children.none { it === plane.container })
    }

    /** Each part of a plane keeps its own colours, though they are worked out in the stage's one shared transform. */
    @Test
    fun planeAtNightKeepsItsPartsOwnTintsWhenTheSharedTransformIsRetinted() {
        moment(utc(2024, Calendar.JUNE, 21, 0))
        val box = planeBox()
        val plane = SkyPlane(box)
        box.addChild(plane.container)
        // Copies are kept so that the later retint of the shared matrix cannot change the saved
        // values.
        val body = plane.body.colorTransform!!.copyOf()
        val trace = plane.trace.colorTransform!!.copyOf()
        val light = plane.redLightImage.colorTransform!!.copyOf()
        // at night the body is tinted whole, its trace at half, and the red light glows
        assertEquals(1f, body[3], 0f)
        assertEquals(0.5f, trace[3], 0f)
        assertFalse(light.contentEquals(trace))
        // The stage's worldMatrix, the one shared transform, is tinted red at 0.2; each part's own
        // colorTransform must match its copy exactly.
        ColorTransforms.tint(box.getStage()!!.worldMatrix, 0xff0000, 0, 0.2f)
        assertArrayEquals(body, plane.body.colorTransform, 0f)
        assertArrayEquals(trace, plane.trace.colorTransform, 0f)
        assertArrayEquals(light, plane.redLightImage.colorTransform, 0f)
    }

    @Test
    fun planeBoxSpawnsOnlyUnderAnOpenSky() {
        moment(utc(2024, Calendar.JUNE, 21, 12))
        val box = planeBox()
        // coming onto the stage under an open sky, planes may already be in flight
        box.validate()
        val initial = box.planeCount
        // With the fixed seed, 0 to 2 planes may already be present after validate().
        assertTrue(initial in 0..2)
        box.spawnPlane()
        assertEquals(initial + 1, box.planeCount)
        // overcast covers the sky: the planes go
        moment(utc(2024, Calendar.JUNE, 21, 12), cover = 100f)
        // Setting overcast alone, with no further validate(), must leave no planes in the box.
        assertEquals(0, box.planeCount)
    }

    private fun utc(y: Int, m: Int, d: Int, h: Int, min: Int = 0): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(y, m, d, h, min)
        return c.timeInMillis
    }
}
