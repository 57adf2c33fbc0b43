/*
 * Tests BalloonSpawner inside a minimal landscape drawn by a TestRenderer. setUp builds the stage
 * with a one-entry sprite tree and a glow atlas, and fixes a ColorTransformHelper at one place and
 * moment. start applies the weather, seeds Random2, then loads, plays and attaches a landscape
 * holding the spawner. The tests then move either the looper clock, for spawn delays, or the
 * renderer's ticker, for motion each frame, and count the Balloon children of the spawner's
 * container. The fields renderer, context, spawner and landscape are reassigned on every call to
 * setUp or start.
 */
package sky.balloon

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import com.google.flatbuffers.FlatBufferBuilder
import fb.MpFbDisplayObject
import landscape.LandscapeView
import landscape.LandscapeView3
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
import random.Random2
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureAtlas
import f6.AtlasData
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TestRenderer
import services.AppServices
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BalloonSpawnerTest {
    /**
     * Puts the spawner under a LandscapeView3 child of the controller, so it sits in a landscape
     * view with a global scale.
     */
    class TestLandscape(private val spawner: BalloonSpawner) : LandscapeView() {
        override fun doInit() {
            val view = LandscapeView3(this)
            controller.addChild2(view)
            view.addChild2(spawner)
        }
    }

    private lateinit var renderer: TestRenderer
    private lateinit var context: ColorTransformHelper
    private lateinit var spawner: BalloonSpawner
    private lateinit var landscape: TestLandscape

    /** A sprite tree whose root exports the container "YoBalloon". */
    private fun balloonTree(): SpriteTree {
        // Builds in memory a root table whose children vector holds one table carrying the name
        // and export strings.
        val b = FlatBufferBuilder(256)
        val name = b.createString("YoBalloon")
        val export = b.createString("true")
        b.startTable(12)
        b.addOffset(0, name, 0)
        b.addOffset(8, export, 0)
        val balloon = b.endTable()
        val children = b.createVectorOfTables(intArrayOf(balloon))
        b.startTable(12)
        b.addOffset(11, children, 0)
        b.finish(b.endTable())
        return SpriteTree(MpTexture(renderer.textureManager, 0), MpFbDisplayObject.fromBytes(b.sizedByteArray()))
    }

    private fun weather(wind: Float, rain: Boolean = false) = MomentWeather().also {
        it.wind.speed.setValue(wind)
        it.temperature.setValue(18f)
        if (rain) it.sky.precipitation.mode = "rain"
    }

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        renderer = TestRenderer()
        val stage = AppServices(renderer)
        renderer.stage = stage
        // balloonTree needs renderer.textureManager, so it runs only after the renderer is
        // created.
        stage.assets.landscapeAtlas.spriteTree = balloonTree()
        // the sun glow the landscape view puts in takes its picture from the stage's atlas
        stage.setTextureAtlas(TextureAtlas(MpTexture(renderer.textureManager, 0),
            AtlasData.parse("<TextureAtlas><SubTexture name=\"glow\" x=\"0\" y=\"0\" width=\"8\" height=\"8\"/></TextureAtlas>")))
        context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear() zeroes the seconds and milliseconds that set() leaves alone, so the moment is
        // exactly the whole minute given.
        c.clear()
        c.set(2024, Calendar.JUNE, 21, 12, 0)
        context.setTime(c.timeInMillis)
    }

    @After
    fun tearDown() {
        // The spawner is lateinit and may never be set; a test may also detach it itself, so only
        // an attached spawner is detached.
        if (::spawner.isInitialized && spawner.attached) spawner.detach()
    }

    private fun start(w: MomentWeather, seed: Int) {
        context.setWeather(w)
        context.apply()
        // Seeding before the spawner exists makes its chance draws and delays repeat from run to
        // run; each test uses its own seed.
        Random2.generator = Random(seed)
        spawner = BalloonSpawner("balloons", "#first")
        landscape = TestLandscape(spawner)
        landscape.load(context, LandscapeInfo("test").also { it.manifest = LandscapeManifest() })
        landscape.setPlay(true)
        landscape.attachListeners()
    }

    /**
     * Only Balloon instances are counted, so other children of the container do not change the
     * sizes compared below.
     */
    private fun balloons(): List<Balloon> = spawner.getContainer().children.filterIsInstance<Balloon>()

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun aBalloonComesFromTheUpwindEdgeAfterARandomDelayAndDriftsAway() {
        start(weather(5f), 3)
        // On attach a balloon may appear at once (one chance in ten); the next comes after a random
        // delay of 5 s to 2700 s.
        val early = balloons().size
        // 4999 ms stays just under the shortest delay, so the count must still equal early.
        idle(4_999)
        assertEquals(early, balloons().size)
        var waited = 4_999L
        // Steps of one second up to the longest delay, so the new balloon is seen within a second
        // of when it appears.
        while (balloons().size == early && waited < 2_700_000L) {
            idle(1_000)
            waited += 1_000
        }
        assertEquals(early + 1, balloons().size)
        val balloon = balloons().last()
        val area = spawner.getBalloonArea()
        assertTrue("enters at the left edge: ${balloon.x}", balloon.x <= area.x)
        assertTrue(balloon.y >= area.y && balloon.y <= area.y + area.height)
        assertTrue(balloon.driftWithWind)

        // Each frame the wind carries it right, until it has left the sky and is gone.
        val x0 = balloon.x
        // Advances the ticker by 1000 ms; the balloon should move right, away from the left edge.
        renderer.ticker.tick(1000)
        assertTrue(balloon.x > x0)
        var frames = 0
        // The cap of 1000 frames keeps the loop finite if the balloon is never disposed.
        while (!balloon.isDisposed && frames < 1000) {
            renderer.ticker.tick(1000)
            frames++
        }
        assertTrue(balloon.isDisposed)
        assertTrue(balloon.x > area.x + area.width)
        assertFalse(balloons().contains(balloon))
    }

    @Test
    fun noBalloonsInTheRainOrInCalmAir() {
        start(weather(5f, rain = true), 4)
        idle(2_700_000)
        assertEquals(0, balloons().size)
        // start replaces the spawner field and tearDown detaches only the last one, so the first
        // spawner is detached here.
        spawner.detach()

        start(weather(1f), 4)
        idle(2_700_000)
        assertEquals(0, balloons().size)
    }

    @Test
    fun aFiestaSendsTwelveBalloonsUpUnlessTheSkyIsCrowded() {
        // Seed 6 with a wind speed of -4 is the case in which the test expects a "fiesta" part
        // just after start.
        start(weather(-4f), 6)
        val before = balloons().size
        assertTrue(spawner.containsPart("fiesta"))
        val fiesta = balloons().drop(before)
        assertEquals(12, fiesta.size)
        val scale = spawner.landscapeView.getGlobalScale()
        // Bounds scale with the view: at global scale 2, vy must lie between -80 and -30.
        assertTrue(fiesta.all { it.isFiesta && it.vy <= -15f * scale && it.vy >= -40f * scale })
        val area = spawner.getBalloonArea()
        assertTrue(fiesta.all { it.y >= area.y + area.height })
        // they rise
        val y0 = fiesta[0].y
        renderer.ticker.tick(500)
        assertTrue(fiesta[0].y < y0)

        // Twelve are alive: a second fiesta is skipped.
        spawner.containsPart("fiesta")
        // The count is unchanged, so the second "fiesta" request added no balloons while twelve
        // were alive.
        assertEquals(before + 12, balloons().size)

        // With the wind from the right a single balloon enters at the right edge.
        spawner.spawnBalloon(true)
        assertTrue(balloons().last().x >= area.x + area.width)
    }
}
