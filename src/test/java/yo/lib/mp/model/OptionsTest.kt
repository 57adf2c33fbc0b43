/*
 * Robolectric tests for the options tree on YoModel: defaults from a null read, JSON round trips,
 * and change tracking with saving to a file. Every group (sound, user weather, debug, UI, general,
 * weather providers) is read and written through options.readJson and options.toString. Changes
 * mark the tree invalid; apply() then fires onChange once and writes the file if one is set. setUp
 * and tearDown reset the shared tree to defaults, and tearDown also clears the global GMT
 * correction that GeneralOptions passes to TimeUtils.
 */
package yo.lib.mp.model

import core.ContextHolder
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.Point2
import time.TimeUtils
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.WeatherManager

/** The options tree read from and written to JSON, with its defaults. */
@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * A temporary folder, removed after each test, holds the options file for the save test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Reads the shared options object each time; every test works on that one global tree.
     */
    private val options get() = YoModel.options

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        // With no file set, nothing is written to disk unless a test sets one.
        options.file = null
        // A null read brings every option back to its default.
        options.readJson(null)
    }

    @After
    fun tearDown() {
        options.readJson(null)
        // Setting the GMT correction through GeneralOptions changes TimeUtils too, so it is zeroed
        // here.
        TimeUtils.setGmtCorrectionMinutes(0)
    }

    @Test
    fun emptyJsonGivesDefaultsAndWritesNoDefaultFlags() {
        assertEquals(0.5f, SoundOptions.volume)
        assertEquals(15 * 60 * 1000L, UserWeatherOptions.keepWeatherMs)
        assertTrue(UserWeatherOptions.isReportButtonVisibleForUi)
        assertFalse(DebugOptions.isA)
        assertEquals(15, DebugOptions.minHoursToFillScreen)
        assertTrue(UiOptions.Hud.LocationSearchController.isKeyboardVisible)
        // No current-weather provider is set by default.
        assertNull(WeatherManager.getProviderId("current"))

        // The options tree is turned into text and parsed back to inspect what would be stored.
        val json = JsonUtils.parseObject(options.toString())!!
        val debug = JsonUtils.getObject(json, "debug")!!
        // Booleans equal to their default are left out, the int is always written.
        assertFalse(JsonUtils.hasKey(debug, "panel"))
        assertEquals(15, JsonUtils.getInt(debug, "minHoursToFillScreen", 0))
        assertFalse(JsonUtils.hasKey(JsonUtils.findByPath(json, "ui/hud/locationSearchController"), "keyboardVisible"))
        assertFalse(JsonUtils.hasKey(JsonUtils.getObject(json, "userWeather"), "showReportButton"))
    }

    @Test
    fun valuesSurviveWriteAndRead() {
        SoundOptions.volume = 0.8f
        UserWeatherOptions.keepWeatherMs = 60000L
        UserWeatherOptions.isReportButtonVisible = true
        // Set to true and then to false, the option records an explicit false, which must survive
        // the round trip.
        UserWeatherOptions.isReportButtonVisible = false
        DebugOptions.isA = true
        DebugOptions.yoServerName = "local"
        DebugOptions.minHoursToFillScreen = 20
        DebugOptions.parallax.radius = Point2(0.25f, 0.5f)
        UiOptions.Hud.LocationSearchController.isKeyboardVisible = false
        UiOptions.Hud.LandscapeOrganizer.lastGeoLocationCityId = "gn:524901"
        GeneralOptions.setGmtCorrectionMinutes(30)
        WeatherManager.setProviderId("forecast", "metno")
        val text = options.toString()

        // Reset in between, so the values read next can only come from the text.
        options.readJson(null)
        assertEquals(0.5f, SoundOptions.volume)
        assertNull(DebugOptions.yoServerName)

        options.readJson(JsonUtils.parseObject(text))
        assertEquals(0.8f, SoundOptions.volume)
        assertEquals(60000L, UserWeatherOptions.keepWeatherMs)
        // An explicit false is kept apart from "never set".
        assertFalse(UserWeatherOptions.isReportButtonVisibleForUi)
        assertTrue(DebugOptions.isA)
        assertEquals("local", DebugOptions.yoServerName)
        assertEquals(20, DebugOptions.minHoursToFillScreen)
        assertPoint(0.25f, 0.5f, DebugOptions.parallax.radius)
        assertFalse(UiOptions.Hud.LocationSearchController.isKeyboardVisible)
        assertEquals("gn:524901", UiOptions.Hud.LandscapeOrganizer.lastGeoLocationCityId)
        assertEquals(30, GeneralOptions.gmtCorrectionMinutes)
        // Reading the GMT correction also passes it to TimeUtils.
        assertEquals(30, TimeUtils.getGmtCorrectionMinutes())
        assertEquals("metno", WeatherManager.getProviderId("forecast"))
        // Only the forecast provider was set, so the current provider stays unset.
        assertNull(WeatherManager.getProviderId("current"))
    }

    /** Hiding the report button while it still has its default hides it and writes the choice. */
    @Test
    fun hidingTheReportButtonAtOnceIsKept() {
        UserWeatherOptions.isReportButtonVisible = false
        assertFalse(UserWeatherOptions.isReportButtonVisibleForUi)
        val json = JsonUtils.parseObject(options.toString())!!
        // The key is present even though hiding was the very first change.
        assertTrue(JsonUtils.hasKey(JsonUtils.getObject(json, "userWeather"), "showReportButton"))
    }

    @Test
    fun changeIsAppliedOnceAndSavedToTheFile() {
        val file = tmp.newFile("options.json")
        options.file = file
        var count = 0
        val listener = rs.lib.mp.event.EventListener<Any?> { count++ }
        options.onChange.addListener(listener)
        try {
            // Setting the same value does not invalidate.
            SoundOptions.volume = 0.5f
            options.apply()
            assertEquals(0, count)

            SoundOptions.volume = 0.3f
            SoundOptions.volume = 0.2f
            // Two changes before apply() give one event, and the second apply() finds nothing left
            // to apply.
            options.apply()
            options.apply()
            assertEquals(1, count)

            SoundOptions.volume = 0.9f
            // load() reads the file that apply() wrote, restoring 0.2 over the unsaved 0.9.
            options.load()
            assertEquals(0.2f, SoundOptions.volume)
            assertTrue(options.isLoaded)
        } finally {
            options.onChange.removeListener(listener)
        }
    }

    @Test
    fun readingStoredOptionsDoesNotMarkThemChanged() {
        // Applying first clears any pending change, so isInvalid afterwards reflects only the
        // read.
        options.apply()
        val json = JsonObject(mapOf("sound" to JsonObject(mapOf("volume" to kotlinx.serialization.json.JsonPrimitive(0.7f)))))
        // Reading a stored value sets it without marking the tree invalid.
        SoundOptions.readJson(JsonUtils.getObject(json, "sound"))
        assertEquals(0.7f, SoundOptions.volume)
        assertFalse(options.isInvalid)
    }

    /**
     * Requires a non-null point and compares both coordinates exactly.
     */
    private fun assertPoint(x: Float, y: Float, p: Point2?) {
        assertEquals(x, p!!.x)
        assertEquals(y, p.y)
    }
}
