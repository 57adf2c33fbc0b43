/*
 * Drives a CatSpawner on a one-sidewalk street scene whose random source is pinned, counting the
 * distinct cats that appear. Setup hands the street its actors and renderer and swaps Random2's
 * generator for the fixed one; teardown restores the default and deletes the actors. Each test
 * starts the scene, then the spawner, then ticks the renderer in 100 ms frames.
 */
package welrivex

import cat.CatMan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import random.Random2
import testing.HouseLandscape
import testing.SidewalkStreet
import testing.TownActors
import kotlin.random.Random

/**
 * Cats on a street with one sidewalk: with every roll at [roll], each release brings 2 cats
 * (roll below 0.05) and the delay between releases is 5000 + 0.02 * 235000 = 9700 ms by day,
 * twice that by night; a roll of 0.5 brings none.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatSpawnerTest {
    private var roll = 0.02
    /**
     * Every double and float draw returns roll, and every bit draw returns 0, so spawn counts and
     * delays are fixed.
     */
    private val fixed = object : Random() {
        override fun nextBits(bitCount: Int) = 0
        override fun nextDouble() = roll
        override fun nextFloat() = roll.toFloat()
    }
    private val scene = HouseLandscape(SidewalkStreet())

    @Before
    fun setUp() {
        street.actors = TownActors.load(scene.renderer)
        street.pixiRenderer = scene.renderer
        Random2.generator = fixed
    }

    @After
    fun tearDown() {
        Random2.generator = Random.Default
        TownActors.delete()
    }

    private val street get() = scene.house as SidewalkStreet
    /**
     * A set, so a cat still on the street in later frames is counted once.
     */
    private val seen = LinkedHashSet<CatMan>()
    private fun look() = seen.addAll(street.getContainer().children.filterIsInstance<CatMan>())
    /**
     * Only whole 100 ms ticks run: 9_650 would run 96 frames.
     */
    private fun frames(ms: Int) = repeat(ms / 100) { scene.renderer.ticker.tick(100); look() }

    private fun startCats(): CatSpawner {
        scene.start()
        return CatSpawner(street).also { it.start(); look() }
    }

    @Test
    fun twoCatsAtOnceThenTwoMoreAfterEachDelay() {
        startCats()
        assertEquals(2, seen.size)
        // 9600 ms is one frame short of the 9700 ms delay, so no release yet.
        frames(9_600)
        assertEquals(2, seen.size)
        frames(100)
        assertEquals(4, seen.size)
        frames(9_600)
        assertEquals(4, seen.size)
        frames(100)
        assertEquals(6, seen.size)
    }

    @Test
    fun byNightTheDelayIsDoubled() {
        scene.setHour(1)
        startCats()
        assertEquals(2, seen.size)
        // 19300 + 100 = 19400, twice the day delay.
        frames(19_300)
        assertEquals(2, seen.size)
        frames(100)
        assertEquals(4, seen.size)
    }

    @Test
    fun aRollOfAHalfBringsNoCats() {
        roll = 0.5
        startCats()
        frames(30_000)
        assertEquals(0, seen.size)
    }
}
