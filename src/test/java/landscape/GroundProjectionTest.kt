package landscape

import app.americana.scene.AmericanaLandscape
import app.street.actor.TrafficActor
import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import ocean.OceanAnimal
import ocean.OceanLife
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlasLoader
import server.LocalServer
import services.AppServices
import ships.VesselBase
import testing.runUntilFinished
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.window.HomePreloadTask

/**
 * Actors drawn on their landscape's ground at their depth, through the landscape view's projector:
 * americana's cars on its street's rows (issue 56, job 31), the ocean's animals on the water where
 * its vessels sail (job 37).
 */
@RunWith(RobolectricTestRunner::class)
class GroundProjectionTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val renderer = TestRenderer()
    private lateinit var context: ColorTransformHelper

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        NativeLandscapeInfos.load()
        val stage = AppServices(renderer)
        renderer.stage = stage
        val ui = TextureAtlasLoader(renderer, HomePreloadTask.UI_ATLAS_PATH)
        val commons = stage.assets.createLandscapeAtlasLoadTask()
        for (t in listOf(ui, commons)) {
            t.start()
            runUntilFinished(t)
        }
        stage.setTextureAtlas(ui.atlas)
        context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
    }

    /** Loads, shows and plays [id] for a second, as the program does. */
    private fun show(id: String): LandscapeView {
        val task = LandscapeClassLoadTask(context, id)
        task.start()
        runUntilFinished(task)
        renderer.stage.addChild(task.landscape)
        task.landscape.attachListeners()
        task.landscape.setPlay(true)
        context.setPlay(true)
        context.apply()
        repeat(10) { renderer.ticker.tick(100) }
        return task.landscape
    }

    @Test
    fun americanasCarsDriveOnTheirLanesRowsBelowTheHorizon() {
        val v = show("com.yowindow.americana") as AmericanaLandscape
        val horizon = v.requireModel().projector.horizonY
        val cars = v.welriVex.getContainer().children.filterIsInstance<TrafficActor>()
        assertTrue(cars.isNotEmpty())
        for (car in cars) {
            // its lane's depth is the street's row it drives on; it crosses at its own x
            assertEquals(car.worldZ, car.y, 1e-3f)
            assertTrue(car.y > horizon)
            assertEquals(car.worldX, car.x, 1e-3f)
        }
    }

    @Test
    fun oceanAnimalsComeOutOfTheWaterWhereTheVesselsSail() {
        HttpClientProvider.downloadDir = folder.root.path
        val server = LocalServer().start().also { it.install() }
        LocationInfoCollection.put(LocationInfo("gn:2643743").also { it.serverInfo.latitude = 51.5f; it.serverInfo.longitude = 0f })
        context.model.location = Location(LocationManager(), "test").also { it.select("gn:2643743") }
        try {
            val life = show("com.yowindow.ocean").requireModel().children.first { it is OceanLife } as OceanLife
            life.spawnRandomWhale()
            val vessel = life.rootDisplay.children.filterIsInstance<VesselBase>().first()
            val animal = life.rootDisplay.children.filterIsInstance<OceanAnimal>().first()
            // the water lies as far below the horizon as the depth is near: y * depth is the same
            assertEquals(vessel.y * vessel.worldZ, animal.y * animal.worldZ, 1e-2f * vessel.y * vessel.worldZ)
        } finally {
            server.stop()
            HttpClientProvider.localRootDomain = null
            LocationInfoCollection.clear()
        }
    }
}
