package scene

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import clouds.OvercastLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TestRenderer
import services.AppServices
import skyview.Sky
import start.ProgramStart
import testing.AppStart
import yo.host.YoWindowApplication
import yo.lib.mp.model.weather.MomentWeather

/** The sky laid out in the screen's pixels: its overcast haze down to the ground. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class SkyScreenSizeTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun overcastHazeFillsTheScreenRowsBetweenTheHorizonAndTheGround() {
        val renderer = TestRenderer()
        val stage = AppServices(renderer)
        renderer.stage = stage
        val context = ColorTransformHelper(renderer)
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
        context.setWeather(MomentWeather().also { it.sky.cover = 90f })
        context.apply()
        layer.validate()
        assertEquals(100f, layer.children.filterIsInstance<SolidRect>().single().height, 0f)
    }
}
