package app.theme

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.HouseLandscape
import testing.SidewalkStreet
import testing.TownActors
import welrivex.StreetLocation

/**
 * A gentleman on a street with one sidewalk (x 0..1600 at the landscape's 4 / 3) walks a route
 * from x 400 to x 600 at his speed of 50 world units a second (0.05 a ms): 4 s on his way, then
 * the route is done and he stands at 600; when the last stop is a street end (anchor 2) he leaves
 * the scene there (and is disposed).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManRouteScriptTest {
    private val scene = HouseLandscape(SidewalkStreet())

    @Before
    fun setUp() {
        street.actors = TownActors.load(scene.renderer)
        street.pixiRenderer = scene.renderer
    }

    @After
    fun tearDown() = TownActors.delete()

    private val street get() = scene.house as SidewalkStreet
    private fun frames(ms: Int) = repeat(ms / 100) { scene.renderer.ticker.tick(100) }

    private fun at(x: Float, anchor: Int = -1) = StreetLocation().also {
        it.road = street.streets[0]
        it.posX = x
        it.posZ = 1550f
        it.direction = 2
        it.anchor = anchor
    }

    private fun walk(
        lastAnchor: Int,
        route: () -> ArrayList<StreetLocation> = { arrayListOf(at(400f), at(600f, lastAnchor)) }
    ): Pair<Engineer, ManRouteScript> {
        scene.start()
        val man = street.menController.manFactory.create("gentleman")
        man.reset()
        man.speed = 50f
        man.worldX = 400f
        man.worldZ = 1550f
        man.direction = 2
        man.toDisposeOnExit = true
        street.addActor(man)
        val script = ManRouteScript(man, route())
        man.runScript(script)
        return man to script
    }

    @Test
    fun heWalksTheRouteAndStopsAtItsEnd() {
        val (man, script) = walk(-1)
        // 5 a frame: 500 at 2 s, 590 at 3.8 s, at 600 after the 40th frame
        frames(2_000)
        assertEquals(500f, man.worldX, 0.5f)
        frames(1_800)
        assertEquals(590f, man.worldX, 0.5f)
        assertFalse(script.isFinished)
        frames(300)
        assertTrue(script.isFinished)
        assertEquals(600f, man.worldX, 0.5f)
        assertFalse(man.isExited)
    }

    @Test
    fun endingAtAStreetEndHeLeaves() {
        val (man, _) = walk(2)
        frames(3_800)
        assertFalse(man.isExited)
        frames(300)
        assertTrue(man.isExited)
        assertTrue(man.isDisposed)
    }

    @Test
    fun aRouteOfOneStopAtAStreetEndLeavesThereAtOnce() {
        val (man, _) = walk(2) { arrayListOf(at(400f, 2)) }
        frames(300)
        assertTrue(man.isExited)
    }
}
