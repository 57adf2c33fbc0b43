package ocean

import org.junit.After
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

/**
 * Issue 64 (2): the ocean on the phone's screen (its landscape view 320x448), fitted to it after
 * its first vessels set out (as the view fits its horizon container once its parts have attached):
 * its first yachts sail out at the screen's edges, and a sea animal at the nearest depth it comes
 * to is drawn on the water, within the view.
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
}
