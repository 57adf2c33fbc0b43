package ocean

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Point2
import ships.Yacht
import testing.LandscapeStage
import java.time.Instant

/**
 * The ocean on the phone's screen (its landscape view 320x448), fitted to it after
 * its first vessels set out (as the view fits its horizon container once its parts have attached):
 * its first yachts sail out at the screen's edges, and a sea animal at the nearest depth it comes
 * to is drawn on the water, within the view; the sea (the manifest's colour in the moment's light)
 * lies under the vessels across the screen below the horizon.
 */
@RunWith(RobolectricTestRunner::class)
class OceanFirstVesselsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scene = LandscapeStage()
    private lateinit var life: OceanLife

    @Before
    fun setUp() {
        scene.serveLondon(folder.root.path)
        scene.renderer.setViewportSize(320, 470)
        val landscape = scene.show("com.yowindow.ocean")
        life = landscape.requireModel().rootPart.children.first { it is OceanLife } as OceanLife
        landscape.setViewSize(320, 448)
        landscape.refreshViews()
    }

    @After
    fun tearDown() = scene.close()

    @Test
    fun theFirstYachtsLeaveAtTheScreensEdges() {
        val yachts = life.rootDisplay.children.filterIsInstance<Yacht>()
        assertTrue(yachts.isNotEmpty())
        val lastX = HashMap<Yacht, Float>()
        repeat(3000) {
            scene.renderer.ticker.tick(100)
            for (y in yachts) if (!y.isDisposed) lastX[y] = y.localToGlobal(Point2(0f, 0f), Point2()).x
        }
        for (y in yachts) {
            assertTrue(y.isDisposed)
            assertTrue("${y.name} gone at x ${lastX[y]}", lastX[y]!! < 0f || lastX[y]!! > 320f)
        }
    }

    @Test
    fun anAnimalAtTheNearestDepthIsOnTheWaterOnTheScreen() {
        val before = life.rootDisplay.children.filterIsInstance<OceanAnimal>()
        life.spawnRandomWhale()
        val animal = life.rootDisplay.children.filterIsInstance<OceanAnimal>().single { it !in before }
        animal.worldZ = animal.info.zRange.start
        val horizon = life.rootDisplay.localToGlobal(Point2(0f, 0f), Point2()).y
        val row = animal.localToGlobal(Point2(0f, 0f), Point2()).y
        assertTrue("depth ${animal.worldZ} on row $row, horizon $horizon", row > horizon && row < 448f)
    }

    @Test
    fun theSeaLiesUnderTheVesselsInTheMomentsLight() {
        val vessel = life.rootDisplay.children.first()
        val at = vessel.localToGlobal(Point2(0f, 0f), Point2())
        val sea = life.water.surface!!
        // drawn before the vessels, over the screen below the horizon
        assertTrue(sea.parent!!.parent === life.rootDisplay.parent && sea.parent!!.parent!!.children.indexOf(sea.parent!!) < sea.parent!!.parent!!.children.indexOf(life.rootDisplay))
        val tl = sea.localToGlobal(Point2(0f, 0f), Point2())
        val br = sea.localToGlobal(Point2(sea.width, sea.height), Point2())
        assertTrue("sea $tl..$br, ${vessel.name} at $at", tl.x <= 0f && br.x >= 320f && tl.y < at.y && br.y >= 448f)
        val colour = { time: String ->
            scene.context.setTime(Instant.parse(time).toEpochMilli())
            scene.context.apply()
            sea.colors.take(3)
        }
        // the manifest's #0d6ea6 in the midday light, darker at night
        val day = colour("2026-06-21T12:00:00Z")
        assertEquals(listOf(0x0d / 255f, 0x6e / 255f, 0xa6 / 255f), day)
        val night = colour("2026-06-21T22:30:00Z")
        assertTrue("$night", (0 until 3).all { night[it] < day[it] / 2 })
    }
}
