/*
 * Builds a helper set to London at noon UTC on midsummer day. It loads a TestLandscape whose
 * doInit adds a LandscapeView3, and places a SkyOvercastTint built on that view on the stage. The
 * tint's colour is compared with sky.getSkyColor(255f) for clear and mostly cloudy weather, and
 * with palette.overcastColor for full overcast. After the tint is taken off the stage, a later
 * apply leaves its colour as it was.
 */
package app.landscape.effects

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import landscape.LandscapeView
import landscape.LandscapeView3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SkyOvercastTintTest {
    class TestLandscape : LandscapeView() {
        lateinit var view: LandscapeView3
        override fun doInit() {
            view = LandscapeView3(this)
            controller.addChild2(view)
        }
    }

    /**
     * Builds weather from a cover value and a clouds id. The test uses 10, 80 and 100 with clear,
     * mostlyCloudy and overcast.
     */
    private fun weather(cover: Float, clouds: String) = MomentWeather().also {
        it.sky.cover = cover
        it.sky.clouds = clouds
    }

    @Test
    fun tintTakesTheOvercastDeckUnderFullCoverAndTheHorizonSkyOtherwise() {
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        val context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(2024, Calendar.JUNE, 21, 12, 0)
        context.setTime(c.timeInMillis)
        // The clear weather is applied before the landscape loads and the tint is created, so the
        // first colour read already reflects it.
        context.setWeather(weather(10f, "clear"))
        context.apply()
        val landscape = TestLandscape()
        // The info is given an explicit LandscapeManifest.
        landscape.load(context, LandscapeInfo("test").also { it.manifest = LandscapeManifest() })

        val tint = SkyOvercastTint(landscape.view)
        renderer.stage.addChild(tint)
        val clear = tint.getColor()
        assertEquals(context.sky.getSkyColor(255f), clear)

        // Full cover with "overcast" switches the tint from the horizon colour to the palette's
        // overcast colour.
        context.setWeather(weather(100f, "overcast"))
        context.apply()
        assertEquals(context.palette.overcastColor, tint.getColor())
        assertNotEquals(clear, tint.getColor())

        // Broken clouds are not overcast: the horizon's colour, greyed by the cover.
        context.setWeather(weather(80f, "mostlyCloudy"))
        context.apply()
        assertEquals(context.sky.getSkyColor(255f), tint.getColor())
        assertNotEquals(clear, tint.getColor())

        // Off stage the tint stops following the sky.
        renderer.stage.removeChild(tint)
        val last = tint.getColor()
        context.setWeather(weather(100f, "overcast"))
        context.apply()
        assertEquals(last, tint.getColor())
    }
}
