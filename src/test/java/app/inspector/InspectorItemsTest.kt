/*
 * Builds a PhoneInspectorView over a MomentModel for a test location. Before each test, a local
 * server is started and installed, the weather cache points at a temporary folder, and one texture
 * atlas is given to both the font manager and the stage. The test adds the inspector to the stage
 * and then reads the named item's text as the unit system and the visibility value change.
 * tearDown undoes each global setting: it removes the inspector, stops the server, restores the
 * root domain, clears the local domain and the cache dir, selects metric and empties the location
 * collection.
 */
package app.inspector

import androidfont.AndroidFontManager
import core.ContextHolder
import f6.AtlasData
import font.ColorFilter2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlas
import server.LocalServer
import services.AppServices
import text.FilterFactory
import units.UnitSystemManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherManager

/** The inspector's items write the weather record's values in the selected units, "?" where a value is missing. */
@RunWith(RobolectricTestRunner::class)
class InspectorItemsTest {
    /**
     * Gives each test a new folder, which is deleted afterwards, for the weather cache.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    // the model's options read the app's context as soon as YoModel is reached (below), run alone too
    init { ContextHolder.setContext(RuntimeEnvironment.getApplication()) }

    private val renderer = TestRenderer()
    private val stage = AppServices(renderer).also { renderer.stage = it }
    private val location = Location(LocationManager(), "test")
    private val model = MomentModel(location, "inspector")
    /**
     * Read after the init block has set the context, because class-body initialisers run in
     * textual order. tearDown restores this value.
     */
    private val savedRootDomain = YoModel.rootDomain
    private lateinit var server: LocalServer
    private val inspector = PhoneInspectorView(model)

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        server = LocalServer().start()
        server.install()
        WeatherManager.weatherCacheDir = tmp.root.path
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        // The atlas has a 512x512 region named reserved, followed by four 16x16 icons side by side
        // at x 512, 528, 544 and 560. All of them lie on texture 0, which was just registered with
        // the renderer's texture manager.
        val atlas = TextureAtlas(texture, AtlasData.parse("""<TextureAtlas imagePath="a.png">
            <SubTexture name="reserved" x="0" y="0" width="512" height="512"/>
            <SubTexture name="arrow1" x="512" y="0" width="16" height="16"/>
            <SubTexture name="sunrise" x="528" y="0" width="16" height="16"/>
            <SubTexture name="sunset" x="544" y="0" width="16" height="16"/>
            <SubTexture name="antenna" x="560" y="0" width="16" height="16"/></TextureAtlas>"""))
        FilterFactory.fontManager = AndroidFontManager(renderer).also { it.initTextureAtlas(atlas) }
        stage.setTextureAtlas(atlas)
        // The location's info is put into the collection before the location selects that id.
        LocationInfoCollection.put(LocationInfo("gn:2988507"))
        location.select("gn:2988507")
    }

    @After
    fun tearDown() {
        stage.removeChild(inspector)
        server.stop()
        YoModel.rootDomain = savedRootDomain
        HttpClientProvider.localRootDomain = null
        WeatherManager.weatherCacheDir = null
        UnitSystemManager.select("metric")
        LocationInfoCollection.clear()
    }

    /**
     * Finds the item by name, searching nested children (the true argument). It reads the text
     * through a cast to ColorFilter2, so a missing item fails at the cast.
     */
    private fun text(name: String) =
        (inspector.getChildByNameOrNull(name, true) as ColorFilter2).getText()

    @Test
    fun visibilityInMetricAndImperialAndMissing() {
        model.weather.have = true
        // 10000 m is shown as 10 km in metric. Under "us" it becomes 10 × 0.621 = 6.21, which is
        // shown as 6.2 mi.
        model.weather.visibility.value = 10000f
        UnitSystemManager.select("metric")
        stage.addChild(inspector)
        assertEquals("Visibility 10 km", text("[visibility]"))

        UnitSystemManager.select("us")
        assertEquals("Visibility 6.2 mi", text("[visibility]"))

        // NaN stands for a missing reading and is written as "?", whatever the units.
        model.weather.visibility.value = Float.NaN
        UnitSystemManager.select("metric")
        assertEquals("Visibility ?", text("[visibility]"))
    }
}
