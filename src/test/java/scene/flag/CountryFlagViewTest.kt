package scene.flag

import org.robolectric.RuntimeEnvironment
import core.ContextHolder
import app.stick.FlagSprite
import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.pixi.Bitmap2
import server.LocalServer
import testing.HouseLandscape
import testing.runMainLooperUntil
import testing.runUntilFinished
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather

/**
 * The country flag is loaded from the appdata server (a 256x128 "us" flag in a test build) and
 * hung 40 high at the landscape's scale 4 / 3, so 53 high and 106 wide, from its pole. Its cloth
 * is 8 strips 13.25 wide whose corners ride a wave: with a 6 m/s wind the wave runs 0.4 + 0.6 = 1
 * time a second and stands 53 * 0.15 * 0.6 = 4.77 high at the free edge; without wind the cloth
 * stays flat and still.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CountryFlagViewTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        HttpClientProvider.downloadDir = folder.root.path
        server = LocalServer().start()
        server.install()
        DebugFlags.isTest = true
    }

    @After
    fun tearDown() {
        server.stop()
        HttpClientProvider.localRootDomain = null
        DebugFlags.isTest = false
        LocationInfoCollection.clear()
    }

    private fun flagIn(wind: Float): Pair<HouseLandscape, FlagSprite> {
        val view = CountryFlagView("flag", 500f)
        val scene = HouseLandscape(view)
        scene.context.model.location = Location(LocationManager(), "test").also {
            LocationInfoCollection.put(LocationInfo("gn:2988507"))
            it.select("gn:2988507")
        }
        scene.context.setWeather(MomentWeather().also { it.wind.speed.setValue(wind) })
        scene.context.apply()
        scene.start()
        val preload = scene.landscape.createPreloadTask()
        preload.start()
        runUntilFinished(preload)
        runMainLooperUntil("the flag is hung") { view.getFlagSprite() != null }
        return scene to view.getFlagSprite()!!
    }

    /** The top corners (x, y) of the cloth's strip [i]: its left one, then its right one. */
    private fun top(flag: FlagSprite, i: Int): List<Float> {
        val v = (flag.children[i] as Bitmap2).getVertexTransform()!!
        return listOf(v[0], v[1], v[2], v[3])
    }

    @Test
    fun aWindWavesTheClothOnTheTicker() {
        val (scene, flag) = flagIn(6f)
        assertEquals(6f, flag.getWindSpeed(), 0f)
        assertEquals(8, flag.children.size)
        // at phase 0 the free edge is at 4.77 * sin(-3 pi) = 0
        val edge = top(flag, 7)
        assertEquals(92.75f, edge[0], 1e-3f)
        assertEquals(106f, edge[2], 1e-3f)
        assertEquals(0f, edge[3], 1e-3f)
        // a quarter of a second later the phase is pi / 2: the free edge is at 4.77 * sin(-5 pi / 2)
        // = -4.77, the middle at 2.385 * sin(-pi) = 0
        scene.renderer.ticker.tick(250)
        assertEquals(-4.77f, top(flag, 7)[3], 1e-3f)
        assertEquals(0f, top(flag, 3)[3], 1e-3f)
        // and its foot follows 53 below
        assertEquals(53f - 4.77f, (flag.children[7] as Bitmap2).getVertexTransform()!![5], 1e-3f)
        // half a second more: phase 3 pi / 2, the free edge at 4.77 * sin(-3 pi / 2) = 4.77
        scene.renderer.ticker.tick(500)
        assertEquals(4.77f, top(flag, 7)[3], 1e-3f)
    }

    @Test
    fun withoutWindTheClothHangsStillUntilTheWindRises() {
        val (scene, flag) = flagIn(0f)
        val before = (0 until 8).map { top(flag, it) }
        assertEquals(13.25f, before[0][2], 0f)
        scene.renderer.ticker.tick(250)
        scene.renderer.ticker.tick(1000)
        assertEquals(before, (0 until 8).map { top(flag, it) })
        assertTrue(before.all { it[1] == 0f && it[3] == 0f })
        assertEquals(0f, flag.getWindSpeed(), 0f)

        // a 6 m/s wind comes up: the flag takes it with the weather and waves from phase 0 on
        scene.context.setWeather(MomentWeather().also { it.wind.speed.setValue(6f) })
        scene.context.apply()
        assertEquals(6f, flag.getWindSpeed(), 0f)
        scene.renderer.ticker.tick(250)
        assertEquals(-4.77f, top(flag, 7)[3], 1e-3f)
    }
}
