package app.thunder

import audio.Metrics
import core.ContextHolder
import lightning.BoltEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.model.location.moment.MomentModel
import java.util.concurrent.TimeUnit

/**
 * Thunder on a driven looper clock: a burst of 1 to 3 bolts when a storm begins, each flashing
 * after its spacing and going dark after its duration, the next burst 5 to 15 s later, a clap with
 * the first bolt of a burst, and nothing once the storm is over.
 */
@RunWith(RobolectricTestRunner::class)
class ThunderModelTest {
    /** A sound manager that records the claps it is asked to play. */
    class RecordingManager : Metrics() {
        val played = ArrayList<String>()
        override fun playPooled(name: String, left: Float, right: Float, repeatCount: Int): Int {
            played.add(name)
            return 0
        }
    }

    private lateinit var model: MomentModel
    private lateinit var landscape: ColorTransformHelper
    private lateinit var manager: RecordingManager
    private lateinit var thunder: ThunderModel
    private val starts = ArrayList<BoltEvent>()
    private val flashes = ArrayList<BoltEvent>()
    private val finishes = ArrayList<BoltEvent>()
    private var flashChanges = 0

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        model = MomentModel()
        landscape = ColorTransformHelper(TestRenderer().also { it.stage = TestStage(it) }, model)
        manager = RecordingManager()
        landscape.soundContext = SoundContext(manager, landscape)
        landscape.onFlash.addListener(EventListener<Any?> { flashChanges++ })
        thunder = ThunderModel(landscape)
        thunder.boltStartEvent.add(EventListener<BoltEvent> { starts.add(it) })
        thunder.boltFlashStartEvent.add(EventListener<BoltEvent> { flashes.add(it) })
        thunder.boltFinishEvent.add(EventListener<BoltEvent> { finishes.add(it) })
    }

    @After
    fun tearDown() {
        thunder.dispose()
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun boltsComeInBurstsWhileTheStormLasts() {
        thunder.onUpdate(null)
        assertTrue("no storm, no bolts", starts.isEmpty())

        model.weather.sky.thunderstorm.value = true
        thunder.onUpdate(null)
        val firstBurst = starts.size
        assertTrue("burst of $firstBurst", firstBurst in 1..3)
        assertEquals(firstBurst, thunder.getBolts().size)
        assertFalse(thunder.isFlashing())

        // Each bolt waits 100..300 ms, then flashes 200..700 ms; all are over within a second.
        idle(300)
        assertEquals(firstBurst, flashes.size)
        assertTrue(thunder.isFlashing())
        assertTrue(thunder.getIntensity() > 0f)
        assertEquals("one clap a burst", 1, manager.played.size)
        assertTrue(manager.played[0], manager.played[0].matches(Regex("yolib/thunder-0[1-5]")))
        idle(700)
        assertEquals(firstBurst, finishes.size)
        assertTrue(thunder.getBolts().isEmpty())
        assertFalse(thunder.isFlashing())
        assertTrue(flashChanges >= 2)

        // The next burst comes 5..15 s after the first; one second has passed.
        idle(3_900)
        assertEquals(firstBurst, starts.size)
        var waited = 0
        while (starts.size == firstBurst && waited < 10_200) {
            idle(100)
            waited += 100
        }
        val secondBurst = starts.size - firstBurst
        assertTrue("second burst of $secondBurst", secondBurst in 1..3)

        // Over the next minutes bursts keep coming, never closer than 5 s.
        var last = starts.size
        var bursts = 0
        repeat(120) {
            idle(1_000)
            if (starts.size > last) {
                bursts++
                last = starts.size
            }
        }
        assertTrue("bursts in 2 minutes: $bursts", bursts in 8..24)

        // The storm ends: bolts go dark at once and no more come.
        model.weather.sky.thunderstorm.value = false
        thunder.onUpdate(null)
        assertTrue(thunder.getBolts().isEmpty())
        assertFalse(thunder.isFlashing())
        val after = starts.size
        idle(60_000)
        assertEquals(after, starts.size)
    }

    @Test
    fun disablingStopsThunderAndEnablingBringsItBack() {
        model.weather.sky.thunderstorm.value = true
        thunder.setEnabled(false)
        thunder.onUpdate(null)
        idle(20_000)
        assertTrue(starts.isEmpty())
        thunder.setEnabled(true)
        assertTrue(starts.size in 1..3)
    }
}
