package yo.lib.mp.model.weather

import android.os.Looper
import app.purge.WeatherCachePurgeTask
import core.ContextHolder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/** Cached weather files expire after seven days; location infos are read and kept by id. */
@RunWith(RobolectricTestRunner::class)
class WeatherCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun purgeDeletesWeatherJsonOlderThanSevenDays() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val dir = tmp.newFolder("weather")
        WeatherManager.weatherCacheDir = dir.path
        try {
            val now = System.currentTimeMillis()
            fun file(name: String, age: Long) = File(dir, name).apply { writeText("{}"); setLastModified(now - age) }
            val old = file("old.json", 8 * day)
            val fresh = file("fresh.json", 6 * day)
            val future = file("future.json", -day)
            val other = file("old.txt", 30 * day)
            val upper = file("OLD.JSON", 30 * day)

            val task = WeatherCachePurgeTask()
            task.start()
            val deadline = System.currentTimeMillis() + 10000
            while (!task.isFinished && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(task.isSuccess)
            assertFalse(old.exists())
            assertTrue(fresh.exists())
            assertTrue(future.exists())
            assertTrue(other.exists())
            assertTrue("the match is case-sensitive", upper.exists())
        } finally {
            WeatherManager.weatherCacheDir = null
        }
    }

    @Test
    fun purgeOfMissingFolderSucceeds() {
        WeatherManager.weatherCacheDir = File(tmp.root, "none").path
        try {
            val task = WeatherCachePurgeTask()
            task.start()
            val deadline = System.currentTimeMillis() + 10000
            while (!task.isFinished && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(task.isSuccess)
        } finally {
            WeatherManager.weatherCacheDir = null
        }
    }

    @Test
    fun locationInfoIsReadAndKeptById() {
        val info = LocationInfo.parseJsonString(
            """{"landscape": "village", "server": {"id": "524901", "name": "Moscow", "path": "2017370/524894/524901",
               "e_time_zone": "03:00", "e_digest": "abc"}, "notable_dates": [{"date": "01-07", "kind": 4}]}"""
        )
        assertEquals("gn:524901", info.id)
        assertEquals(3f, info.timeZone)
        assertTrue(info.isRussia())
        assertFalse(info.isEmigrant())
        assertTrue(info.isNotableDate(time.TimeUtils.makeTime(2025, 1, 7, 12), 4))
        assertFalse(info.isNotableDate(time.TimeUtils.makeTime(2025, 1, 8, 12), 4))
        LocationInfoCollection.put(info)
        assertEquals("Moscow", LocationInfoCollection.get("gn:524901").serverInfo.name)

        val lm = LocationManager()
        assertEquals(LocationManager.DEFAULT_HOME_ID, lm.resolveHomeId())
        lm.lastGeoLocationId = "gn:524901"
        assertEquals("geo location is off", LocationManager.DEFAULT_HOME_ID, lm.resolveHomeId())
        lm.setGeoLocationEnabled(true)
        assertEquals("gn:524901", lm.resolveHomeId())
        lm.fixedHomeId = "gn:2640729"
        assertEquals("gn:2640729", lm.resolveHomeId())
        assertFalse(LocationInfo(null).readJson(JsonUtils.parseObject("{\"server\": {}}")))
    }
}
