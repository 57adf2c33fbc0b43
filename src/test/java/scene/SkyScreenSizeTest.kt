/*
 * Tests the sky's layout in screen pixels. The first test builds a Sky with an OvercastLayer
 * directly on a TestRenderer, without launching the app. The second launches the main screen,
 * previews the "Sky" landscape with Random2 seeded at 3 so the planes come out the same each run,
 * and reads the planes' paths through reflection. tearDown undoes the global Random2 seed and the
 * app start for the next test.
 */
package scene

import app.main.MainFragment
import app.sky.planes.PlaneBox
import app.sky.planes.PlaneBoxLayout
import app.sky.planes.SkyPlane
import app.sky2.SkyLandscape
import app.thunder.ColorTransformHelper
import astro.EarthPosition
import clouds.OvercastLayer
import geom.LineSegment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import random.Random2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TestRenderer
import services.AppServices
import skyview.Sky
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.weather.MomentWeather
import kotlin.random.Random

/** The sky laid out in the screen's pixels: its overcast haze down to the ground, its first plane across the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class SkyScreenSizeTest {
    @After
    fun tearDown() {
        // Random2.generator is global, so the seeded generator would otherwise carry into later
        // tests.
        Random2.generator = Random.Default
        AppStart.reset()
    }

    @Test
    fun overcastHazeFillsTheScreenRowsBetweenTheHorizonAndTheGround() {
        val renderer = TestRenderer()
        // An AppServices acts as the renderer's stage here, and the renderer is pointed back at
        // it.
        val stage = AppServices(renderer)
        renderer.stage = stage
        val context = ColorTransformHelper(renderer)
        // The place is 51.5 degrees north, 0 degrees east.
        context.setPlace(EarthPosition(51.5, 0.0))
        val sky = Sky(context)
        // the scene's layout: the horizon at screen row 400, the ground at 500, two pixels a landscape unit
        sky.model.landscapeScale = { 2f }
        sky.model.horizonY = 400f
        sky.setSize(1000f, 500f)
        stage.addChild(sky)
        val layer = OvercastLayer(sky, MpTexture(renderer.textureManager, 0))
        layer.setSize(1000f, 500f)
        sky.addChild(layer)
        // A 90% cover gives the layer an overcast to draw; apply() pushes the weather to the sky
        // before validate() lays the layer out.
        context.setWeather(MomentWeather().also { it.sky.cover = 90f })
        context.apply()
        layer.validate()
        // The haze rectangle spans from the horizon row to the ground row: 500 - 400 = 100 pixels
        // high.
        assertEquals(100f, layer.children.filterIsInstance<SolidRect>().single().height, 0f)
    }

    @Test
    fun skysFirstPlaneFliesWithinTheScreensWidth() {
        val main: MainFragment = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        // The seed is set after launch and before the preview, so the previewed landscape's planes
        // are drawn from seed 3.
        Random2.generator = Random(3)
        MainMenu.previewLandscape(main, "Sky")
        // A depth-first search for the first SkyLandscape under o.
        fun find(o: DisplayObject): SkyLandscape? =
            o as? SkyLandscape ?: (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { find(it) }
        // runCatching turns any exception from reading the model before it is ready into null, so
        // the loop keeps waiting.
        runMainLooperUntil("the sky") { AppStart.host.run(0.2); find(main.win.stage)?.let { runCatching { it.requireModel().scene.getSky().stage != null }.getOrNull() } == true }
        AppStart.host.run(0.5)
        val landscape = find(main.win.stage)!!
        val sky = landscape.requireModel().scene.getSky()
        val box = sky.children.filterIsInstance<PlaneBoxLayout>().single().getChildAt(0) as PlaneBox
        // getDeclaredField with isAccessible set to true reads the field even though it is not
        // public.
        val planes = PlaneBox::class.java.getDeclaredField("planes").also { it.isAccessible = true }.get(box) as List<*>
        assertTrue(planes.isNotEmpty())
        val pathField = SkyPlane::class.java.getDeclaredField("path").also { it.isAccessible = true }
        for (plane in planes) {
            val path = pathField.get(plane) as LineSegment
            // Both ends of each plane's path must have an x within 0 to the landscape's view
            // width.
            for (x in listOf(path.start.x, path.end.x)) assertTrue("path $path", x in 0f..landscape.getViewWidth().toFloat())
        }
    }
}
