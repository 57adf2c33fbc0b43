/*
 * Tests weather loading against LocalServer: a WeatherLoadTask filling the cache and its file, a
 * second load served from the cache, a forecast kept as its own record, a server error marking the
 * record, WeatherLoadController's per-location loads and formatting, and WeatherResponseMonitor
 * downloading location info again when the server's digest differs. setUp installs the server,
 * points the cache at a temporary folder, selects metric units and registers two locations, Oxford
 * and one the server refuses; tearDown restores the globals those steps change.
 */
package yo.lib.mp.model.weather

import core.ContextHolder
import java.io.File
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
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task
import server.LocalServer
import units.UnitSystemManager
import weather.WeatherLoadController
import yo.lib.mp.model.WeatherResponseMonitor
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import testing.runMainLooperUntil
import testing.runUntilFinished

/**
 * Weather loads through the local stand-in server: the load task, the controller of the
 * favourite-locations list, the response monitor, and a server that answers an error.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherLoadTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: LocalServer
    /**
     * Restored in tearDown after server.install has changed the root domain.
     */
    private val savedRootDomain = YoModel.rootDomain

    private val oxford = "gn:2640729"
    /**
     * A location the server answers with an error, used for the failure paths.
     */
    private val nowhere = "gn:1"

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        server = LocalServer().start()
        server.install()
        WeatherManager.weatherCacheDir = tmp.root.path
        WeatherManager.getCache().clearMemory()
        // Metric units give formatted temperatures such as "-1°"; one test switches to "us" later.
        UnitSystemManager.select("metric")
        LocationInfoCollection.clear()
        // The stored digest differs from the one the server sends with the weather, which the
        // monitor test relies on.
        LocationInfoCollection.put(info(oxford, "51.75", "-1.26", "c2f98733a6e2bbcce98286a1694b0d47_01:00"))
        // A latitude past the pole: the server answers 404
        LocationInfoCollection.put(info(nowhere, "95", "10", "x"))
    }

    @After
    fun tearDown() {
        server.stop()
        YoModel.rootDomain = savedRootDomain
        HttpClientProvider.localRootDomain = null
        WeatherManager.weatherCacheDir = null
        LocationInfoCollection.clear()
    }

    /**
     * Builds a LocationInfo from a server JSON block; readJson must report success, or the test
     * stops here.
     */
    private fun info(id: String, lat: String, lon: String, digest: String): LocationInfo {
        val json = """{"server":{"id":"$id","latitude":"$lat","longitude":"$lon","e_time_zone":"00:00","e_digest":"$digest"}}"""
        val info = LocationInfo(null)
        assertTrue(info.readJson(JsonUtils.parseObject(json)))
        return info
    }

    /**
     * Starts the task, then drives its work until it reports finished, so asserts see the final
     * state.
     */
    private fun runToFinish(task: Task) {
        task.start()
        runUntilFinished(task)
    }

    @Test
    fun loadFillsTheCacheAndTheNextLoadUsesIt() {
        val finished = ArrayList<Task>()
        val listener = rs.lib.mp.event.EventListener<rs.lib.mp.task.TaskEvent> { finished.add(it.task) }
        WeatherManager.onWeatherTaskFinish.add(listener)
        try {
            val task = WeatherLoadTask(WeatherRequest(oxford, "current"))
            runToFinish(task)
            // The error's text becomes the failure message when the load did not succeed.
            assertTrue(task.error?.toString(), task.isSuccess)
            // A first load has a download task; the cached load below has none.
            assertNotNull(task.getDownloadTask())
            // The global finish event fired once, for this task only.
            assertEquals(listOf<Task>(task), finished)

            val record = WeatherManager.getCache().getRecord(WeatherRequest(oxford, "current"), false) as CurrentWeatherRecord
            assertTrue(record.isUpdated)
            assertNull(record.error)
            // the server gives Oxford -1.0 °C
            assertEquals(-1.0f, record.weather.temperature.getValue(), 0.001f)
            assertEquals("partlyCloudy", record.weather.sky.clouds)
            // The file name joins the id with ":" replaced by "_", the request type and "default"
            // for no provider: "gn:2640729" gives "gn_2640729_current_default.json".
            assertTrue(File(tmp.root, "gn_2640729_current_default.json").isFile)

            // Up to date: served from the cache, nothing downloaded
            val again = WeatherLoadTask(WeatherRequest(oxford, "current"))
            runToFinish(again)
            assertTrue(again.isSuccess)
            assertNull(again.getDownloadTask())

            // A forecast is its own record
            val forecast = WeatherLoadTask(WeatherRequest(oxford, "forecast"))
            runToFinish(forecast)
            assertTrue(forecast.isSuccess)
            val fr = WeatherManager.getCache().getRecord(WeatherRequest(oxford, "forecast"), false)!!
            // The server's forecast holds 48 intervals.
            assertEquals(48, JsonUtils.getArray(fr.json, "intervals")!!.size)
        } finally {
            // Removed in finally because onWeatherTaskFinish is global and would keep the listener
            // after a failed assert.
            WeatherManager.onWeatherTaskFinish.remove(listener)
        }
    }

    @Test
    fun serverErrorFailsTheLoadAndMarksTheRecord() {
        val task = WeatherLoadTask(WeatherRequest(nowhere, "current"))
        runToFinish(task)
        assertFalse(task.isSuccess)
        // A server error fails the task with the "loadError" id.
        assertEquals("loadError", task.error!!.errorId)
        val record = WeatherManager.getCache().getRecord(WeatherRequest(nowhere, "current"), false)!!
        // The record exists but holds no weather, only the error.
        assertFalse(record.isWeatherLoaded)
        assertFalse(record.isUpdated)
        assertNotNull(record.error)
    }

    @Test
    fun controllerLoadsOncePerLocationAndReportsWeatherAndErrors() {
        val controller = WeatherLoadController()
        val loaded = ArrayList<String>()
        // The dispatcher gives the id of each location whose load ended, whether it succeeded or
        // failed.
        controller.eventDispatcher.add { loaded.add(it) }
        controller.loadWeather(oxford)
        controller.loadWeather(nowhere)
        // Loading is already reported before the main looper has run any of the load.
        assertTrue(controller.isLoading(oxford))
        runMainLooperUntil("loads done") { !controller.isLoading(oxford) && !controller.isLoading(nowhere) }

        assertEquals(setOf(oxford, nowhere), loaded.toSet())
        val weather = controller.getCurrentWeather(oxford)!!
        assertEquals("-1°", weather.temperature)
        assertTrue(weather.isUpdated)
        // Switching units changes later formatting without loading again: -1.0 °C is 30.2 °F,
        // rounded to 30 and shown with its sign as "+30°".
        UnitSystemManager.select("us")
        // -1.0 °C is 30.2 °F
        assertEquals("+30°", controller.getCurrentWeather(oxford)!!.temperature)
        // With the second argument true the unit letter is added: "+30°F".
        assertEquals("+30°F", WeatherUtil.formatTemperature((WeatherManager.getCache().getRecord(WeatherRequest(oxford, "current"), false) as CurrentWeatherRecord).weather, true))
        assertFalse(controller.hasLoadError(oxford))
        assertNull(controller.getCurrentWeather(nowhere))
        assertTrue(controller.hasLoadError(nowhere))

        // The failed load is dropped so that it may be tried again; the good one stays
        controller.removeStaleTasks()
        assertFalse(controller.hasLoadError(nowhere))
        assertFalse(controller.isLoading(oxford))
        controller.clear()
    }

    @Test
    fun monitorDownloadsTheLocationInfoWhenTheServerDigestDiffers() {
        val monitor = WeatherResponseMonitor()
        // The monitor watches weather responses from here on, so it must be started before the
        // load.
        monitor.start()
        runToFinish(WeatherLoadTask(WeatherRequest(oxford, "current")))
        // The server's digest of Oxford differs from the stored one: the info is downloaded again
        val expected = LocalServer.locationDigest(oxford, 51.75, -1.26)
        runMainLooperUntil("info downloaded again") { LocationInfoCollection.get(oxford).serverInfo.digest == expected }
        // The info downloaded again carries the server's time zone, 0.
        assertEquals(0f, LocationInfoCollection.get(oxford).timeZone, 0f)
    }

    /** Oxford's info downloaded again (as on a digest change) keeps the current weather's provider the user picked there. */
    @Test
    fun infoDownloadedAgainKeepsThePickedProvider() {
        // The provider set for Oxford's current weather must survive the info being replaced.
        YoModel.locationManager.setLocationProviderId(oxford, WeatherManager.CURRENT, "foreca")
        // Starts the same download the monitor starts when a new digest arrives with the weather.
        YoModel.locationManager.infoDownloader.download(oxford, "newDigestReceivedWithWeather")
        val expected = LocalServer.locationDigest(oxford, 51.75, -1.26)
        runMainLooperUntil("info downloaded again") { LocationInfoCollection.get(oxford).serverInfo.digest == expected }
        assertEquals("foreca", YoModel.locationManager.getLocationProviderId(oxford, WeatherManager.CURRENT))
    }
}
