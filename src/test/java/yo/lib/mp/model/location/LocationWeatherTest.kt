/*
 * Tests, under Robolectric, how a Location's weather follows its selection: a load started on
 * select, up-to-date records taken from the cache, expired ones loaded again, and a landscape-only
 * info change that keeps the record. Each test starts from the same global state built in setUp:
 * the app context, a LocalServer that answers weather requests, the WeatherManager cache pointed
 * at a temporary folder with its memory cleared, and a LocationInfoCollection holding only Paris.
 * tearDown undoes each of these, since WeatherManager, YoModel and LocationInfoCollection are
 * shared singletons that would otherwise carry state into the next test.
 */
package yo.lib.mp.model.location

import android.os.Looper
import core.ContextHolder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.NewTaskEvent
import server.LocalServer
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.weather.LocationWeatherDelta
import yo.lib.mp.model.weather.WeatherManager
import testing.runMainLooperUntil

/**
 * The weather of a location: loaded from the local server when the location is selected, taken
 * from the cache while up to date, and loaded again once it expires.
 */
@RunWith(RobolectricTestRunner::class)
class LocationWeatherTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: LocalServer
    /**
     * The context is set here, in declaration order, so it is already there when the next
     * initializer reads YoModel.rootDomain.
     */
    init { ContextHolder.setContext(RuntimeEnvironment.getApplication()) }
    /**
     * Kept so tearDown can put the root domain back after the server's install has run.
     */
    private val savedRootDomain = YoModel.rootDomain

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        server = LocalServer().start()
        server.install()
        // Cache files land in the rule's folder, which is deleted after each test; clearing memory
        // keeps records from an earlier test out of this one.
        WeatherManager.weatherCacheDir = tmp.root.path
        WeatherManager.getCache().clearMemory()
        LocationInfoCollection.clear()
        // Paris's info is present up front, so selecting "gn:2988507" finds it without a location
        // download.
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"gn:2988507","name":"Paris",
            "path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""))
    }

    @After
    fun tearDown() {
        server.stop()
        YoModel.rootDomain = savedRootDomain
        HttpClientProvider.localRootDomain = null
        WeatherManager.weatherCacheDir = null
        WeatherManager.getCache().clearMemory()
        LocationInfoCollection.clear()
    }

    @Test
    fun selectingALocationLoadsItsWeatherAndExpiredWeatherIsLoadedAgain() {
        val location = Location(LocationManager(), "test")
        val weather = location.weather
        val deltas = ArrayList<LocationWeatherDelta>()
        // Every change event here carries a LocationWeatherDelta; the list lets later asserts
        // check which parts (current, forecast) were reported.
        weather.onChange.add(EventListener { deltas.add((it as DeltaEvent).delta as LocationWeatherDelta) })
        var groups = 0
        // Counts load groups: each weather load that starts work raises one new-task event.
        weather.onNewTask.add(EventListener<NewTaskEvent> { groups++ })

        location.select("gn:2988507")
        // select starts the group at once, before the main looper runs anything.
        assertEquals(1, groups)
        // Taken now because weatherTask is cleared once the group finishes, as the assert below
        // checks.
        val group = weather.weatherTask!!
        runMainLooperUntil("weather loaded") { weather.current.record != null && weather.forecast.record != null }
        assertTrue(group.isFinished)
        assertTrue(group.isSuccess)
        assertNull(weather.weatherTask)

        val current = weather.current.record!!
        assertTrue(current.isUpdated)
        assertEquals("gn:2988507", current.request.locationId)
        assertNotNull(JsonUtils.getElement(current.json, "temperature"))
        assertTrue(weather.forecast.record!!.isUpdated)
        assertTrue(deltas.any { it.getCurrent() })
        assertTrue(deltas.any { it.forecast })

        // Up to date: loading again takes the cached record, no new load
        weather.loadWeather(false, TimeUtils.now(), false)
        // Still one: a second group would mean the up-to-date record was downloaded again.
        assertEquals(1, groups)
        assertNull(weather.current.loadTask)

        // The current weather expires: the updater loads it again
        val firstDownload = current.downloadTime
        // A download time two hours back (7,200,000 ms) is past the current record's keep time of
        // about 30 minutes, so the record is no longer up to date.
        current.update(JsonUtils.parseObject("""{"temperature":1}""")!!, TimeUtils.now() - 2 * 3600 * 1000L)
        assertFalse(current.isUpdated)
        deltas.clear()
        // Advances the main looper's clock by 1.1 s so delayed work due in that time, such as the
        // updater's check, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        runMainLooperUntil("expired weather loaded again") { current.isUpdated }
        assertEquals(2, groups)
        // Greater or equal, not greater: the clock may not move between the two downloads.
        assertTrue(current.downloadTime >= firstDownload)
        assertNotNull(JsonUtils.getElement(current.json, "temperature"))
        assertTrue(deltas.any { it.getCurrent() })
        assertTrue(weather.forecast.record!!.isUpdated)

        // turned off (as a widget does), the updater stays off through a load
        weather.current.setAutoUpdate(false)
        weather.loadWeather(false, TimeUtils.now(), false)
        // The updater must not be restarted by the load once auto update is off.
        assertFalse(weather.current.autoUpdater.isRunning)

        location.dispose()
    }

    @Test
    fun landscapeOnlyChangesKeepTheWeather() {
        val location = Location(LocationManager(), "test")
        location.select("gn:2988507")
        runMainLooperUntil("weather loaded") { location.weather.current.record != null }
        val record = location.weather.current.record
        val delta = LocationInfoDelta()
        delta.setLandscape(true)
        // A delta with only the landscape flag set must leave the same record instance in place.
        location.weather.locationInfoChange(delta)
        assertTrue(record === location.weather.current.record)
        // Setting all turns the same delta into a full info change, which reloads the weather.
        delta.all = true
        location.weather.locationInfoChange(delta)
        // Reloaded: the up-to-date cache record is taken again
        assertTrue(record === location.weather.current.record)
        location.dispose()
    }
}
