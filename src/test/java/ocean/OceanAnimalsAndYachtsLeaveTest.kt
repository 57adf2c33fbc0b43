package ocean

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import landscape.LandscapeClassLoadTask
import landscape.LandscapeView
import org.junit.After
import org.junit.Assert.assertFalse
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
import ships.Yacht
import testing.runUntilFinished
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.window.HomePreloadTask

/**
 * The ocean as the program shows it (its sprites from the app data server's stand-in), with a wind
 * of 10 m/s from the right: a sea animal is gone once its jump is over, and every yacht, turned
 * downwind (to the left), sails out of the view and is gone.
 */
@RunWith(RobolectricTestRunner::class)
class OceanAnimalsAndYachtsLeaveTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val renderer = TestRenderer()
    private lateinit var server: LocalServer
    private lateinit var landscape: LandscapeView
    private lateinit var life: OceanLife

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
        HttpClientProvider.downloadDir = folder.root.path
        server = LocalServer().start().also { it.install() }
        val context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        LocationInfoCollection.put(LocationInfo("gn:2643743").also { it.serverInfo.latitude = 51.5f; it.serverInfo.longitude = 0f })
        context.model.location = Location(LocationManager(), "test").also { it.select("gn:2643743") }
        context.setWeather(MomentWeather().also { it.wind.speed.setValue(-10f) })
        val task = LandscapeClassLoadTask(context, "com.yowindow.ocean")
        task.start()
        runUntilFinished(task)
        landscape = task.landscape
        stage.addChild(landscape)
        landscape.attachListeners()
        landscape.setPlay(true)
        context.setPlay(true)
        context.apply()
        life = landscape.requireModel().children.first { it is OceanLife } as OceanLife
    }

    @After
    fun tearDown() {
        landscape.detachListeners()
        landscape.dispose()
        server.stop()
        HttpClientProvider.localRootDomain = null
        LocationInfoCollection.clear()
    }

    private fun seconds(n: Int) = repeat(n * 10) { renderer.ticker.tick(100) }

    @Test
    fun anAnimalIsGoneAfterItsJump() {
        val before = life.rootDisplay.children.filterIsInstance<OceanAnimal>()
        life.spawnRandomWhale()
        val animal = life.rootDisplay.children.filterIsInstance<OceanAnimal>().single { it !in before }
        seconds(20)
        assertTrue(animal.isDisposed)
        assertFalse(life.rootDisplay.children.contains(animal))
    }

    @Test
    fun everyYachtTurnsDownwindAndLeavesTheView() {
        // the first launches' yacht in the distance, set out to the right
        val yachts = life.rootDisplay.children.filterIsInstance<Yacht>()
        assertTrue(yachts.isNotEmpty())
        assertTrue(yachts.all { it.direction == 1 && it.vx < 0f })
        seconds(200)
        assertTrue(yachts.all { it.isDisposed })
    }
}
