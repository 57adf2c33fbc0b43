/*
 * Robolectric tests for the landscape's sound rules, each checked against a recording sound
 * manager. A SoundContext carries the conditions (sun height, temperature, wind, season,
 * precipitation) that each sound's update reads, and a Scheduler holds the chains of delayed
 * sounds. Time passes only when the main looper is idled, so delays are measured exactly. setUp
 * seeds the shared random generator and sets the master volume, and tearDown disposes the context
 * and restores the default generator, because both are global.
 */
package yo.lib.mp.gl.sound

import app.thunder.ColorTransformHelper
import audio.Metrics
import audio.SpriteRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import random.Random2
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import timer.ScheduledTask
import timer.Scheduler
import wind.WindModel
import yo.lib.mp.model.location.moment.MomentModel
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The landscape's sound rules: what plays when, how loud, where (pan), on a driven looper clock.
 */
@RunWith(RobolectricTestRunner::class)
class SoundRulesTest {

    /**
     * One play request, holding the sound name, the two channel volumes and the repeat count.
     */
    class Played(val name: String, val left: Float, val right: Float, val repeat: Int)

    /** A sound manager that records what it is asked to play. */
    class RecordingManager : Metrics() {
        val played = ArrayList<Played>()
        override fun playPooled(name: String, left: Float, right: Float, repeatCount: Int): Int {
            played.add(Played(name, left, right, repeatCount))
            // Records the call and then still delegates to the real pool, so playback bookkeeping
            // goes on as usual.
            return super.playPooled(name, left, right, repeatCount)
        }
    }

    private lateinit var manager: RecordingManager
    private lateinit var model: MomentModel
    private lateinit var context: SoundContext

    @Before
    fun setUp() {
        // A fixed seed makes the random intervals and sound picks the same on every run.
        Random2.generator = Random(7)
        Metrics.setVolume(1f)
        manager = RecordingManager()
        model = MomentModel()
        // A test renderer and stage are enough for the landscape helper that the context needs.
        val landscape = ColorTransformHelper(TestRenderer().also { it.stage = TestStage(it) }, model)
        context = SoundContext(manager, landscape)
        // The context gets a fresh scheduler in each test, so no pending task carries over.
        context.scheduler = Scheduler()
    }

    @After
    fun tearDown() {
        context.dispose()
        Random2.generator = Random.Default
    }

    /**
     * Advances the main looper's clock by the given number of milliseconds, running every task
     * that falls due.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Conditions under which birds may sing: sun well above the horizon, mild temperature, light
     * wind, summer and no precipitation.
     */
    private fun summerDay() {
        context.sunHeight = 4.0
        context.temperature = 18f
        context.windSpeed = 2f
        context.seasonId = "summer"
        context.precipitationType = null
    }

    @Test
    fun schedulerRunsAfterDelayAndStopsItsClockWhilePaused() {
        val scheduler = Scheduler()
        var runs = 0
        val task = object : ScheduledTask(1000) {
            override fun run() {
                runs++
            }
        }
        scheduler.schedule(task)
        // 500 ms of the 1000 ms delay pass before the pause.
        idle(500)
        scheduler.setPaused(true)
        // The 5000 ms spent paused do not count toward the delay.
        idle(5000)
        assertEquals(0, runs)
        scheduler.setPaused(false)
        // 500 + 499 = 999 ms of unpaused time is still short of the delay; the next millisecond
        // reaches 1000, and the task runs once.
        idle(499)
        assertEquals(0, runs)
        idle(1)
        assertEquals(1, runs)
        assertEquals(0, scheduler.pendingCount)
        // cancelled and cleared tasks never run
        scheduler.schedule(task)
        scheduler.cancel(task)
        scheduler.schedule(object : ScheduledTask(10) { override fun run() { runs++ } })
        // clear() drops the second task as well, so the run count stays at one.
        scheduler.clear()
        idle(100)
        assertEquals(1, runs)
    }

    @Test
    fun birdsTweetAtRandomIntervalsOnlyInFairWeather() {
        summerDay()
        val birds = BirdSound(context)
        birds.update()
        birds.update() // unchanged conditions keep the one pending chain
        assertEquals(1, context.requireChannel().pendingCount)
        idle(10 * 60 * 1000L)
        // Ten minutes at random intervals give more than five tweets with this seed.
        assertTrue(manager.played.size > 5)
        for (p in manager.played) {
            assertTrue(p.name, p.name.matches(Regex("yolib/multi_tweet-\\d\\d")))
            // loudness 0.02..0.12 spread over the two channels by pan
            assertTrue(p.left <= 0.12f + 1e-6f && p.right <= 0.12f + 1e-6f)
            assertTrue(p.left + p.right >= 0.02f - 1e-6f)
        }
        // strong wind silences them: the pending tweet is cancelled
        context.windSpeed = 20f
        // The update sees the new wind and cancels the pending chain instead of leaving it to
        // fire.
        birds.update()
        assertEquals(0, context.requireChannel().pendingCount)
        val count = manager.played.size
        idle(10 * 60 * 1000L)
        assertEquals(count, manager.played.size)
        // frost, winter, heavy rain and night stay silent too
        for (change in listOf<() -> Unit>(
            { context.temperature = -3f },
            { context.seasonId = "winter" },
            { context.precipitationType = "heavy" },
            { context.sunHeight = -5.0 })) {
            // Restores fair weather first, so each pass tests exactly one bad condition.
            summerDay()
            change()
            birds.update()
            assertEquals(0, context.requireChannel().pendingCount)
        }
    }

    @Test
    fun masterVolumeAndPanShapeEverySound() {
        // At pan 0 each channel gets the full volume given; a pan of ±1 silences the far side.
        assertEquals(0.5f, SpriteRenderer.leftVolume(0.5f, 0f), 1e-6f)
        assertEquals(0.5f, SpriteRenderer.rightVolume(0.5f, 0f), 1e-6f)
        assertEquals(0f, SpriteRenderer.rightVolume(0.5f, -1f), 1e-6f)
        assertEquals(0f, SpriteRenderer.leftVolume(0.5f, 1f), 1e-6f)
        // A pan of 0.5 halves the left channel: 0.5 becomes 0.25.
        assertEquals(0.25f, SpriteRenderer.leftVolume(0.5f, 0.5f), 1e-6f)
        // The master volume is halved before the dogs play, which bounds every channel at 0.015.
        Metrics.setVolume(0.5f)
        val dogs = DogSound(context)
        dogs.update()
        // A second update under the same conditions keeps a single pending chain.
        dogs.update()
        assertEquals(1, context.requireChannel().pendingCount)
        idle(30 * 60 * 1000L)
        assertTrue(manager.played.isNotEmpty())
        for (p in manager.played) {
            // Names run from dog-01 to dog-10.
            assertTrue(p.name, p.name.matches(Regex("yolib/dog-(0[1-9]|10)")))
            assertTrue(p.left <= 0.015f + 1e-6f && p.right <= 0.015f + 1e-6f)
        }
    }

    @Test
    fun pausedContextPlaysNothingAndResumes() {
        summerDay()
        val birds = BirdSound(context)
        birds.update()
        // Pausing the context stops its scheduler's clock and forbids the bird pool from playing.
        context.setPaused(true)
        idle(10 * 60 * 1000L)
        assertTrue(manager.played.isEmpty())
        assertFalse(birds.pool.isPlayAllowed)
        context.setPaused(false)
        // Once resumed, the pending chain fires again within ten minutes.
        idle(10 * 60 * 1000L)
        assertTrue(manager.played.isNotEmpty())
    }

    @Test
    fun cricketsSingOnWarmClearNightsFromTheMomentModel() {
        model.setMoment(50.0, 10.0, 1719792000000L) // 2024-07-01 00:00 UTC, central Europe, night
        model.weather.temperature.setValue(20f)
        model.weather.wind.speed.setValue(1f)
        model.weather.sky.clouds = "clear"
        // update() reads sun height, season and precipitation from the moment model into the
        // context.
        context.update()
        assertTrue(context.sunHeight < -6)
        assertEquals("summer", context.seasonId)
        assertEquals(null, context.precipitationType)
        val crickets = CricketsSound(context)
        crickets.update()
        // The players list is private, so reflection reads it; single() requires that exactly one
        // player was registered.
        val player = context.javaClass.getDeclaredField("players").let {
            it.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            (it.get(context) as List<audio.SoundPlayer>).single()
        }
        assertTrue(player.isSounding)
        assertTrue(player.isLoop)
        // The crickets loop plays at 0.01.
        assertEquals(0.01f, player.currentVolume, 1e-6f)

        // light rain: precipitation type comes from the weather; crickets stop
        model.weather.sky.precipitation.mode = "rain"
        model.weather.sky.precipitation.intensity = "light"
        // The precipitation mode and intensity from the weather become the context's precipitation
        // type.
        context.update()
        assertEquals("light", context.precipitationType)
        crickets.update()
        assertFalse(player.isSounding)

        // noon: silent
        model.weather.sky.precipitation.mode = null
        // Eleven hours later the sun stands more than 40 degrees high, and the crickets fall
        // silent.
        model.setMoment(50.0, 10.0, 1719792000000L + 11 * 3600 * 1000L)
        context.update()
        assertTrue(context.sunHeight > 40)
        crickets.update()
        assertFalse(player.isSounding)
    }

    @Test
    fun theSeasonIsThatOfThePlacesOwnDate() {
        // Sydney, 10 hours ahead (its time zone set on the moment, as the place's is): 08:00 on
        // 1 December there, still 30 November in UTC, is its summer
        model.moment.setTimeZone(10f)
        model.setMoment(-33.87, 151.21, 1733004000000L) // 2024-11-30 22:00 UTC
        context.update()
        assertEquals("summer", context.seasonId)
    }

    @Test
    fun windLoopFollowsWindSpeedOnceStarted() {
        val wind = WindModel()
        val sound = WindSound(context, wind)
        // The loops list is private and read by reflection; single() requires exactly one loop.
        val loop = context.javaClass.getDeclaredField("loops").let {
            it.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            (it.get(context) as List<audio.SoundLoop>).single()
        }
        wind.setSpeed(10f)
        // Before start() the loop stays silent at volume 0, even with wind.
        assertEquals(0f, loop.currentVolume, 0f)
        assertFalse(loop.isSounding)
        sound.start()
        assertTrue(loop.isSounding)
        // 10 m/s: 100 on the 4..400 scale -> 0.08 + 0.92 * 96/396, halved
        assertEquals((0.08f + 0.92f * 96f / 396f) * 0.5f, loop.currentVolume, 1e-5f)
        wind.setSpeed(40f)
        // 40 m/s is 400 on that scale, the top, so the volume is 1 halved to 0.5.
        assertEquals(0.5f, loop.currentVolume, 1e-6f)
        context.setPaused(true)
        // Pausing the context silences the loop, and resuming sounds it again.
        assertFalse(loop.isSounding)
        context.setPaused(false)
        assertTrue(loop.isSounding)
        sound.dispose()
        // Once disposed, the sound no longer follows the wind, so the volume stays at 0.5.
        wind.setSpeed(2f)
        assertEquals(0.5f, loop.currentVolume, 1e-6f)
    }
}
