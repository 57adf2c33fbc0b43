package ocean

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.SolidRect
import ships.VesselBase
import ships.Yacht
import testing.LandscapeStage
import yo.lib.mp.model.weather.MomentWeather

/**
 * The ocean as the program shows it (its sprites from the app data server's stand-in), with a wind
 * of 10 m/s from the right: a sea animal comes out of the water where the vessels sail at its depth,
 * splashing water, and is gone once its jump is over, and every yacht, turned downwind (to the left), sails out of
 * the view and is gone.
 */
@RunWith(RobolectricTestRunner::class)
class OceanAnimalsAndYachtsLeaveTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scene = LandscapeStage()
    private lateinit var life: OceanLife

    @Before
    fun setUp() {
        scene.serveLondon(folder.root.path)
        scene.context.setWeather(MomentWeather().also { it.wind.speed.setValue(-10f) })
        life = scene.show("com.yowindow.ocean").requireModel().rootPart.children.first { it is OceanLife } as OceanLife
    }

    @After
    fun tearDown() = scene.close()

    @Test
    fun anAnimalComesOutOfTheWaterAndIsGoneAfterItsJump() {
        val before = life.rootDisplay.children.filterIsInstance<OceanAnimal>()
        life.spawnRandomWhale()
        val animal = life.rootDisplay.children.filterIsInstance<OceanAnimal>().single { it !in before }
        val vessel = life.rootDisplay.children.filterIsInstance<VesselBase>().first()
        // the water lies as far below the horizon as the depth is near: y * depth is the same
        assertEquals(vessel.y * vessel.worldZ, animal.y * animal.worldZ, 1e-2f * vessel.y * vessel.worldZ)
        // its splash's drops show, in the light of the moment
        val drops = animal.children.filterIsInstance<Splash>().flatMap { it.children }.filterIsInstance<SolidRect>()
        assertTrue(drops.isNotEmpty())
        for (d in drops) assertTrue(d.colors.toList().toString(), d.colors[3] > 0.9f && (0 until 3).all { d.colors[it] > 0.02f })
        scene.seconds(20)
        assertTrue(animal.isDisposed)
        assertFalse(life.rootDisplay.children.contains(animal))
    }

    @Test
    fun everyYachtTurnsDownwindAndLeavesTheView() {
        // the first launches' yacht in the distance, set out to the right
        val yachts = life.rootDisplay.children.filterIsInstance<Yacht>()
        assertTrue(yachts.isNotEmpty())
        assertTrue(yachts.all { it.direction == 1 && it.vx < 0f })
        scene.seconds(200)
        assertTrue(yachts.all { it.isDisposed })
    }
}
