package sky.star

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import clouds.OvercastLayer
import clouds.TextureLayer
import color.ColorFilter
import color.ColorFilterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import core.ContextHolder
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TestRenderer
import services.AppServices
import skyview.Sky
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone

/** Stars by sun elevation and mist; the overcast deck fading in with cloud cover. */
@RunWith(RobolectricTestRunner::class)
class NightSkyOvercastTest {
    private lateinit var context: ColorTransformHelper
    private lateinit var sky: Sky
    private lateinit var renderer: TestRenderer

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        renderer = TestRenderer()
        val stage = AppServices(renderer)
        renderer.stage = stage
        context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        sky = Sky(context)
        sky.setSize(1000f, 500f)
        stage.addChild(sky)
    }

    private fun moment(time: Long, cover: Float = 0f) {
        context.setTime(time)
        val w = MomentWeather()
        w.sky.cover = cover
        context.setWeather(w)
        // A full update, as on a landscape's first frame or a jump in time: the night sky
        // decides its visibility on those; light changes alone only re-fade it.
        context.invalidateAll()
        context.apply()
    }

    private fun utc(h: Int, min: Int = 0): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(2024, Calendar.MARCH, 20, h, min)
        return c.timeInMillis
    }

    private fun nightSky(): Pair<NightSky, StarSheetRenderer> {
        val night = NightSky(sky)
        // The star sheet covers the sky down to 300, above the horizon (500), where the haze
        // hides everything.
        night.setSize(1000f, 300f)
        sky.addChild(night)
        val stars = night.children.filterIsInstance<StarSheetRenderer>().single()
        return Pair(night, stars)
    }

    @Test
    fun starsShowBySunElevationAndHideInMist() {
        val (night, stars) = nightSky()
        // The star sheet is the sky's own texture, laid at the bottom of the part.
        assertSame(AppServices.instance.assets.skyAtlas.starsTexture, stars.texture)
        night.validate()
        assertEquals(300f, stars.y, 0f)

        moment(utc(12))
        assertFalse("no stars by day", stars.isVisible)

        moment(utc(23))
        assertTrue(context.sky.getSunElevation() < -15f)
        assertTrue("stars at night", stars.isVisible)
        val nightAlpha = stars.alpha
        assertTrue(nightAlpha > 0f)

        // At dusk (sun between 1 and 15 degrees below) they show fainter.
        moment(utc(18, 40))
        val e = context.sky.getSunElevation()
        assertTrue(e < 1f && e > -15f)
        assertTrue(stars.isVisible)
        assertTrue(stars.alpha < nightAlpha)
        assertTrue(stars.alpha > 0f)

        // Mist hides the star sheet.
        sky.isMisty = true
        moment(utc(23))
        assertFalse(stars.isVisible)
    }

    @Test
    fun starSheetFillsNewRowsOnlyAndStartsOverOnNewWidth() {
        val stars = StarSheetRenderer(AppServices.instance.assets.skyAtlas.starsTexture)
        stars.setVisible(true)
        stars.setSheetSize(100, 50)
        stars.validate()
        val first = filledHeight(stars)
        assertEquals(50, first)
        val quads1 = vertexCount(stars)
        assertTrue(quads1 > 0)
        stars.setSheetSize(100, 80)
        stars.validate()
        assertEquals(80, filledHeight(stars))
        assertTrue(vertexCount(stars) > quads1)
        stars.setSheetSize(200, 80)
        stars.validate()
        assertEquals(80, filledHeight(stars))

        // A hidden sheet builds nothing.
        val hidden = StarSheetRenderer(AppServices.instance.assets.skyAtlas.starsTexture)
        hidden.setVisible(false)
        hidden.setSheetSize(100, 50)
        hidden.validate()
        assertEquals(0, filledHeight(hidden))
    }

    private fun filledHeight(a: TexturedActor): Int {
        val f = TexturedActor::class.java.getDeclaredField("filledHeight")
        f.isAccessible = true
        return f.getInt(a)
    }

    private fun vertexCount(a: StarSheetRenderer): Int {
        val f = StarSheetRenderer::class.java.getDeclaredField("vertices")
        f.isAccessible = true
        return (f.get(a) as FloatArray?)?.size ?: 0
    }

    @Test
    fun overcastDeckFadesInWithCloudCover() {
        val texture = MpTexture(renderer.textureManager, 0)
        val layer = OvercastLayer(sky, texture)
        layer.setSize(1000f, 500f)
        sky.addChild(layer)
        val deck = layer.children.filterIsInstance<TextureLayer>().single()

        // Up to 60% cover there is no overcast: the deck stays hidden.
        moment(utc(12), cover = 50f)
        layer.validate()
        assertFalse(deck.visible)
        assertNull(layer.children.filterIsInstance<SolidRect>().firstOrNull())

        moment(utc(12), cover = 80f)
        layer.validate()
        assertTrue(deck.visible)
        assertEquals(0.45f, deck.topAlpha, 1e-4f)
        assertEquals(0.5f, deck.bottomAlpha, 1e-4f)
        assertEquals(1000, deckWidth(deck) - 1)

        moment(utc(12), cover = 100f)
        layer.validate()
        assertEquals(0.9f, deck.topAlpha, 1e-4f)
        assertEquals(1f, deck.bottomAlpha, 1e-4f)
        // The haze layers take the haze colour.
        assertEquals(context.sky.haze.color, deck.getLayers()[0].color)

        moment(utc(12), cover = 10f)
        layer.validate()
        assertFalse(deck.visible)
    }

    private fun deckWidth(deck: TextureLayer): Int {
        val f = TexturedActor::class.java.getDeclaredField("sheetWidth")
        f.isAccessible = true
        return f.getInt(deck)
    }

    @Test
    fun colorFilterKeepsHueAndClampsLevel() {
        val f = ColorFilter()
        ColorFilterUtils.applyFilter(0x804020, f)
        assertEquals(0x80 / 255f, f.level(), 1e-4f)
        assertEquals(0x804020, ColorFilterUtils.filterColor(f))
        f.setLevel(1f)
        assertEquals(0xff8040, ColorFilterUtils.filterColor(f))
    }
}
