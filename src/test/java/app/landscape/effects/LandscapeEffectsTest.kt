/*
 * Tests landscape effects against a ColorTransformHelper built on a TestRenderer with a TestStage.
 * Most tests set the season, place, time or weather on the helper and call apply() before checking
 * what the parts, the light switch, the fire monitor or the wind model did. Smoke and birds are
 * driven by explicit tick calls, with the random source seeded. TestLandscape adds the given parts
 * to its controller in doInit, so that after load and attachListeners the parts hear the helper's
 * changes.
 */
package app.landscape.effects

import app.lights.LightSwitch
import app.thunder.ColorTransformHelper
import astro.EarthPosition
import birds.Bird
import landscape.LandscapePart
import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import particles.PuffSmoke
import random.Random2
import random.createRandom
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import schedule.FireEvent
import schedule.FireMonitor
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LandscapeEffectsTest {
    /**
     * Each time applySeason runs, it appends the season id it reads. A test can then count how
     * many times the season was applied and see which id came last.
     */
    class RecordingSeasonalPart(path: String) : SeasonalPart(path) {
        val seasons = ArrayList<String>()
        override fun applySeason() {
            seasons.add(currentSeasonId())
        }
    }

    class TestLandscape(private val parts: List<LandscapePart>) : LandscapeView() {
        override fun doInit() {
            parts.forEach { controller.addChild2(it) }
        }
    }

    private fun newContext(): ColorTransformHelper {
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        return ColorTransformHelper(renderer)
    }

    /**
     * clear() removes the current time's fields, so minutes, seconds and milliseconds are zero.
     * Months are the zero-based Calendar constants.
     */
    private fun utc(y: Int, m: Int, d: Int, h: Int): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(y, m, d, h, 0)
        return c.timeInMillis
    }

    @Test
    fun seasonChangesReachSeasonalPartsThroughTheClimate() {
        val context = newContext()
        val part = RecordingSeasonalPart("trees")
        val landscape = TestLandscape(listOf(part))
        landscape.load(context, LandscapeInfo("test"))
        landscape.attachListeners()

        context.setSeason("winter")
        context.apply()
        assertEquals("winter", part.seasons.last())

        // A time change alone does not re-apply the season.
        val count = part.seasons.size
        context.setTime(utc(2024, Calendar.JANUARY, 10, 12))
        context.apply()
        assertEquals(count, part.seasons.size)

        // In the tropics the winter looks like summer; an override wins over both.
        context.climateId = "tropical"
        context.setSeason("autumn")
        context.apply()
        assertEquals("summer", part.seasons.last())
        part.setSeasonOverride("spring")
        context.setSeason("winter")
        context.apply()
        assertEquals("spring", part.seasons.last())
    }

    @Test
    fun snowLiesOnTheGroundInWinterOrWhenForced() {
        val context = newContext()
        val ground = DisplayContainer().apply { name = "ground" }
        val snow = DisplayContainer().apply { name = "snow" }
        val body = DisplayContainer().apply { name = "body" }
        ground.addChild(body)
        ground.addChild(snow)
        val part = SnowGroundPart("ground", 50f)
        val landscape = TestLandscape(listOf(part))
        landscape.addChild(ground)
        landscape.load(context, LandscapeInfo("test"))
        landscape.attachListeners()

        context.setSeason("winter")
        context.apply()
        assertTrue(snow.isVisible)

        context.setSeason("summer")
        context.apply()
        assertFalse(snow.isVisible)

        part.setForceSnow(true)
        // The season has not changed since the summer apply. invalidateAll is called before apply
        // so that the forced snow is applied.
        context.invalidateAll()
        context.apply()
        assertTrue(snow.isVisible)
    }

    @Test
    fun lightsSwitchOnAtDuskAndOffInDaylight() {
        val context = newContext()
        // At latitude 51.5, 12:00 UTC on 21 June counts as day and 23:00 counts as night, as the
        // isNight asserts require.
        context.setPlace(EarthPosition(51.5, 0.0))
        val lamp = DisplayContainer()
        val on = DisplayContainer().apply { name = "light_on" }
        val off = DisplayContainer().apply { name = "light_off" }
        val glow = DisplayContainer().apply { name = "glow" }
        listOf(on, off, glow).forEach { lamp.addChild(it) }
        // The switch finds the lamp's children by the names light_on, light_off and glow. The 20f
        // is the distance that the later comment calls 20 m.
        val switch = LightSwitch(context, 20f)
        switch.attach(lamp)

        context.setTime(utc(2024, Calendar.JUNE, 21, 12))
        context.apply()
        assertFalse(context.sky.isNight())
        assertTrue(off.isVisible)
        assertFalse(on.isVisible || glow.isVisible)

        context.setTime(utc(2024, Calendar.JUNE, 21, 23))
        context.apply()
        assertTrue(context.sky.isNight())
        assertTrue(on.isVisible && glow.isVisible)
        assertFalse(off.isVisible)
        // the lamp shines by itself: not darkened at night, only a little haze at 20 m
        assertTrue(on.requestColorTransform()[0] > 0.95f)

        // After detach, the noon apply no longer switches the lamp, so light_on stays visible.
        switch.detach()
        context.setTime(utc(2024, Calendar.JUNE, 22, 12))
        context.apply()
        assertTrue(on.isVisible)
    }

    @Test
    fun distantThingsFadeIntoTheHazeAndDarkenAtNight() {
        val context = newContext()
        context.setPlace(EarthPosition(51.5, 0.0))
        context.setTime(utc(2024, Calendar.JUNE, 21, 12))
        context.apply()
        val near = FloatArray(8)
        val far = FloatArray(8)
        // The same call is made at 10 and at 5000. Index 0 is lower and index 4 is higher for the
        // far value. At night, index 0 drops for the near distance. Passing "light" as the third
        // argument raises index 0 again.
        context.computeColorTransform(near, 10f)
        context.computeColorTransform(far, 5000f)
        assertTrue(far[0] < near[0])
        assertTrue(far[4] > near[4])

        context.setTime(utc(2024, Calendar.JUNE, 21, 23))
        context.apply()
        val night = FloatArray(8)
        context.computeColorTransform(night, 10f)
        assertTrue(night[0] < near[0])
        val light = FloatArray(8)
        context.computeColorTransform(light, 10f, "light")
        assertTrue(light[0] > night[0])
    }

    @Test
    fun smokeRisesAndDriftsWithTheWindOnADrivenClock() {
        // Seed 7 makes the puffs repeat from run to run. 60 ticks of 50 ms is 3 s of smoke. The
        // asserts expect every puff above the origin (y < 0) and the sum of x to be positive for a
        // wind of 5.
        Random2.generator = Random(7)
        val smoke = PuffSmoke(emptyArray())
        // With autoPlay off, only the explicit tick calls move this smoke.
        smoke.autoPlay = false
        smoke.setTemperature(-10f)
        smoke.setWind(5f)
        smoke.startEmitting()
        repeat(60) { smoke.tick(50) }
        assertTrue(smoke.puffCount > 0)
        val puffs = smoke.children
        assertTrue(puffs.all { it.y < 0f })
        assertTrue(puffs.sumOf { it.x.toDouble() } > 0.0)

        // The second smoke keeps its default autoPlay and temperature and only reverses the wind.
        // Its puffs must sum to a negative x.
        val left = PuffSmoke(emptyArray())
        left.setWind(-5f)
        left.startEmitting()
        repeat(60) { left.tick(50) }
        assertTrue(left.children.sumOf { it.x.toDouble() } < 0.0)

        // Stopped, the smoke that is out fades away.
        smoke.stopEmitting()
        assertFalse(smoke.isRunning())
        // 300 ticks of 50 ms is 15 s after stopping, which must leave no puffs.
        repeat(300) { smoke.tick(50) }
        assertEquals(0, smoke.puffCount)
    }

    @Test
    fun fireBurnsByItsScheduleAtLocalTime() {
        val context = newContext()
        context.setPlace(EarthPosition(0.0, 0.0))
        val monitor = FireMonitor()
        val changes = ArrayList<String>()
        monitor.changeEvent.add(rs.lib.mp.event.EventListener<FireEvent> { changes.add(it.state) })
        // The events are given out of time order. At 08:00 the latest event is 07 "on". At 12:00
        // it is 09 "off". At 03:00 it is the previous day's 21 "off". Longitude 0 makes local time
        // equal UTC. The 03:00 apply leaves the state "off", so only two changes are recorded.
        monitor.setEvents(listOf(FireEvent(9f, "off"), FireEvent(7f, "on"), FireEvent(17f, "on"), FireEvent(21f, "off")))
        monitor.setMoment(context)

        context.setTime(utc(2024, Calendar.MARCH, 1, 8))
        context.apply()
        assertEquals("on", monitor.getState())
        context.setTime(utc(2024, Calendar.MARCH, 1, 12))
        context.apply()
        assertEquals("off", monitor.getState())
        context.setTime(utc(2024, Calendar.MARCH, 1, 3))
        context.apply()
        assertEquals("off", monitor.getState())
        assertEquals(listOf("on", "off"), changes)
        monitor.dispose()
    }

    @Test
    fun windFollowsTheWeatherWhilePlayed() {
        val context = newContext()
        // Speed reads 0 until isPlay is set, then follows the weather's -6. A NaN speed reads as
        // 0. Across these steps, exactly 2 change events are expected.
        val wind = WindModel()
        var changes = 0
        wind.onChange.add(rs.lib.mp.event.EventListener<Any?> { changes++ })
        wind.attach(context)
        val w = MomentWeather()
        w.wind.speed.setValue(-6f)
        context.setWeather(w)
        context.apply()
        assertEquals(0f, wind.getSpeed(), 0f)
        wind.isPlay = true
        assertEquals(-6f, wind.getSpeed(), 0f)
        w.wind.speed.setValue(Float.NaN)
        context.setWeather(w)
        context.apply()
        assertEquals(0f, wind.getSpeed(), 0f)
        assertEquals(2, changes)
        wind.dispose()
    }

    @Test
    fun birdsCrossTheViewAndComeBack() {
        // Seed 11 makes the flock's start side and motion repeat from run to run.
        createRandom(11)
        val flock = Bird(emptyArray(), TestRenderer())
        flock.setFlockSize(5)
        assertEquals(5, flock.children.size)
        // With bounds 300 and 20, the flock starts at -20 when the direction is 1 and at 320
        // otherwise. That is 340 px end to end, which takes 85 frames at 4 px; the loop runs 90
        // frames.
        flock.setMinMaxX(300f, 20f)
        flock.moveSpeed = 4f
        flock.randomize()
        val dir = flock.direction
        assertEquals(if (dir == 1) -20f else 320f, flock.x, 0f)
        // 340 px at 4 px a frame: crossed within 90 frames
        var crossed = false
        var lastX = flock.x
        for (i in 0 until 90) {
            flock.tick(17)
            // The flag is set when x moves against the flock's direction, which marks the jump
            // back after a crossing.
            if (dir == 1 && flock.x < lastX || dir == -1 && flock.x > lastX) crossed = true
            lastX = flock.x
        }
        assertTrue(crossed)
        // Resizing to 2 leaves exactly 2 children.
        flock.setFlockSize(2)
        assertEquals(2, flock.children.size)
        flock.dispose()
        assertNotEquals(0, dir)
    }
}
