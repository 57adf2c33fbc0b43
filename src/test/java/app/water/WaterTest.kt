/*
 * Robolectric tests that build a scene and attach a WaterLayer to its stage, then check how the
 * water's reflected sky colour, own colour and ripple motion respond to changes of hour, wind and
 * play state. The scene is a test renderer and stage, a ColorTransformHelper placed at 51.5 N 0 E,
 * and a loaded test landscape. Scene's init sets the place, time and weather on the helper,
 * applying each, before the landscape loads. The tests then change the helper or tick the renderer
 * and read the layer's values without calling the layer. A last test checks Curve interpolation.
 */
package app.water

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import curve.Curve
import curve.CurvePoint
import landscape.LandscapeView
import landscape.LandscapeView3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WaterTest {
    class TestLandscape : LandscapeView() {
        /**
         * Set only in doInit, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var view: LandscapeView3
        override fun doInit() {
            view = LandscapeView3(this)
            controller.addChild2(view)
        }
    }

    private class Scene(hour: Int, wind: Float) {
        val renderer = TestRenderer()
        val context: ColorTransformHelper
        val landscape = TestLandscape()

        init {
            ContextHolder.setContext(RuntimeEnvironment.getApplication())
            renderer.stage = TestStage(renderer)
            context = ColorTransformHelper(renderer)
            context.setPlace(EarthPosition(51.5, 0.0))
            setHour(hour)
            setWind(wind)
            landscape.load(context, LandscapeInfo("test").also { it.manifest = LandscapeManifest() })
        }

        fun setHour(hour: Int) {
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // Clearing zeroes seconds and milliseconds, so only the hour varies: 12 UTC on the
            // Greenwich meridian is near solar noon, 0 UTC is night.
            c.clear()
            c.set(2024, Calendar.JUNE, 21, hour, 0)
            context.setTime(c.timeInMillis)
            // Each setter ends with apply, and the tests expect the water to follow through this
            // alone.
            context.apply()
        }

        fun setWind(wind: Float) {
            context.setWeather(MomentWeather().also {
                // Cover and clouds stay fixed, so only the wind speed differs between calls.
                it.sky.cover = 10f
                it.sky.clouds = "clear"
                it.wind.speed.setValue(wind)
            })
            context.apply()
        }

        /**
         * Each call makes a new layer with reflection, waves and animation on, 1000 x 200, and
         * puts it on the stage, which it must be on to follow the sky.
         */
        fun water(): WaterLayer = WaterLayer(landscape.view).also {
            it.setReflectionEnabled(true)
            it.setWavesEnabled(true)
            it.setAnimated(true)
            it.setSize(1000f, 200f)
            renderer.stage.addChild(it)
        }
    }

    @Test
    fun waterMirrorsTheSkyColourAndFollowsItsChanges() {
        val scene = Scene(12, 0f)
        val water = scene.water()
        // The mask drops the alpha byte, so only RGB is compared.
        val noonSky = scene.context.sky.getSkyColor(255f) and 0xffffff
        assertEquals(noonSky, water.reflectedSkyColor)
        val noonWater = water.waterColor

        // Night falls: the mirrored sky and with it the water darken, without any call to the layer.
        scene.setHour(0)
        val nightSky = scene.context.sky.getSkyColor(255f) and 0xffffff
        assertNotEquals(noonSky, nightSky)
        assertEquals(nightSky, water.reflectedSkyColor)
        assertNotEquals(noonWater, water.waterColor)
        assertTrue(brightness(water.waterColor) < brightness(noonWater))

        // Without reflection the water shows only its own colour, lit by the landscape light.
        water.setReflectionEnabled(false)
        scene.setHour(12)
        // With reflection off the expected colour is DEEP_COLOR scaled channel by channel by the
        // ambient light.
        assertEquals(lit(WaterLayer.DEEP_COLOR, scene.context.light.ambient), water.waterColor)

        // Off stage the water stops following the sky.
        water.setReflectionEnabled(true)
        scene.renderer.stage.removeChild(water)
        val last = water.waterColor
        scene.setHour(0)
        assertEquals(last, water.waterColor)
    }

    @Test
    fun ripplesDriftDownwindWhilePlayingFasterInStrongerWind() {
        val scene = Scene(12, 3f)
        val water = scene.water()
        // Ripples move only while the context plays, as the paused check below shows.
        scene.context.setPlay(true)
        scene.renderer.ticker.tick(1000L)
        // The drift after one 1000 ms tick at wind 3 serves as the reference for the later steps.
        val light = water.rippleOffset
        assertTrue(light > 0f)

        scene.setWind(12f)
        val before = water.rippleOffset
        scene.renderer.ticker.tick(1000L)
        assertTrue(water.rippleOffset - before > light)
        assertTrue(water.rippleStrength > 0.5f)

        // Wind from the other side: the ripples run back.
        scene.setWind(-3f)
        val back = water.rippleOffset
        scene.renderer.ticker.tick(1000L)
        // A negative speed reverses the drift with the same size, so the offset falls by exactly
        // the wind-3 amount.
        assertEquals(back - light, water.rippleOffset, 1e-5f)

        // Paused landscape: still water.
        scene.context.setPlay(false)
        val paused = water.rippleOffset
        scene.renderer.ticker.tick(1000L)
        assertEquals(paused, water.rippleOffset, 0f)
    }

    @Test
    fun windCurveInterpolatesBetweenPointsAndHoldsItsEnds() {
        // Points (0, 0.002), (10, 0.004), (15, 0.001): 5 lies halfway in the first span giving
        // 0.003, 12.5 halfway in the second giving 0.0025, and inputs outside 0..15 take the end
        // values.
        val curve = Curve(arrayOf(CurvePoint(0f, 0.002f), CurvePoint(10f, 0.004f), CurvePoint(15f, 0.001f)))
        assertEquals(0.002f, curve.getValue(-5f), 1e-7f)
        assertEquals(0.003f, curve.getValue(5f), 1e-7f)
        assertEquals(0.004f, curve.value(10f), 1e-7f)
        assertEquals(0.0025f, curve.value(12.5f), 1e-7f)
        assertEquals(0.001f, curve.value(40f), 1e-7f)
    }

    /**
     * For shifts 16, 8 and 0 each channel is c * l / 255 in integer maths, and alpha is dropped;
     * for a channel of 128 under light 128, 16384 / 255 gives 64.
     */
    private fun lit(c: Int, l: Int): Int =
        intArrayOf(16, 8, 0).fold(0) { acc, s -> acc or (((c shr s and 0xff) * (l shr s and 0xff) / 255) shl s) }

    /**
     * Sum of the three 8-bit channels, 0..765.
     */
    private fun brightness(c: Int): Int = (c shr 16 and 0xff) + (c shr 8 and 0xff) + (c and 0xff)
}
