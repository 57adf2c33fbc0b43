/*
 * Tests WeatherCacheRecord on its own and the cache behind WeatherManager: how long current and
 * forecast records stay up to date, how a server expiry in the JSON overrides that, and how a
 * saved record is read back from its file once memory is cleared. The cache directory points at a
 * temporary folder and its memory is cleared before and after each test, so files and records
 * never cross tests.
 */
package yo.lib.mp.model.weather

import core.ContextHolder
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
import time.TimeUtils
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Weather cache records: how long they stay up to date, and their files.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        WeatherManager.weatherCacheDir = tmp.root.path
        WeatherManager.getCache().clearMemory()
    }

    @After
    fun tearDown() {
        WeatherManager.weatherCacheDir = null
        WeatherManager.getCache().clearMemory()
    }

    /**
     * One weather JSON shared by the tests; parseObject must succeed, hence the non-null
     * assertion.
     */
    private val json = JsonUtils.parseObject("""{"temperature":12.5,"clouds":10,"windSpeed":3}""")!!

    @Test
    fun recordsExpireAfterTheirKeepTimeOrTheServersExpiry() {
        val now = TimeUtils.now()
        val current = WeatherCacheRecord(WeatherRequest("gn:1", "current"))
        assertFalse(current.isUpdated)
        // 29 minutes old is still up to date and 31 minutes old is not, so a current record's keep
        // time lies between the two.
        current.update(json, now - 29 * 60000L)
        assertTrue(current.isUpdated)
        current.update(json, now - 31 * 60000L)
        // An expired record still holds its weather; only isUpdated turns false.
        assertTrue(current.isWeatherLoaded)
        assertFalse(current.isUpdated)

        val forecast = WeatherCacheRecord(WeatherRequest("gn:1", "forecast"))
        // For forecasts the keep time lies between 2 and 4 hours (7,200,000 and 14,400,000 ms).
        forecast.update(json, now - 2 * 3600000L)
        assertTrue(forecast.isUpdated)
        forecast.update(json, now - 4 * 3600000L)
        assertFalse(forecast.isUpdated)

        // The server's expiry wins over the keep time
        val expiring = JsonUtils.parseObject("""{"temperature":1,"expireTime":"${TimeUtils.formatGmt(now - 1000)}"}""")!!
        // Downloaded just now, yet expireTime one second in the past makes the record stale at
        // once.
        current.update(expiring, now)
        assertFalse(current.isUpdated)
        assertEquals(now - 1000, current.expireTime)
    }

    @Test
    fun savedRecordsAreReadBackFromTheirFiles() {
        val request = WeatherRequest("gn:2", "current", "yr")
        val cache = WeatherManager.getCache()
        // With false the cache only looks the record up and gives null if none exists; with true
        // it creates one.
        assertNull(cache.getRecord(request, false))
        val record = cache.getRecord(request, true) as CurrentWeatherRecord
        record.update(json, TimeUtils.now())
        cache.save(record)

        // After clearing memory the next lookup can only find the record by reading its file.
        cache.clearMemory()
        val read = cache.getRecord(request, false) as CurrentWeatherRecord
        assertTrue(read.isUpdated)
        assertEquals(12.5f, read.weather.temperature.getValue(), 0f)
        assertEquals(record.expireTime, read.expireTime)
        // Another provider is another record
        assertNull(cache.getRecord(WeatherRequest("gn:2", "current"), false))
    }
}
