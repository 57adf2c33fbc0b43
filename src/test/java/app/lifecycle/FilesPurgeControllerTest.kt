package app.lifecycle

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import appdata.AppdataEntity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.weather.WeatherManager
import java.io.File
import java.time.Duration

/** Housekeeping after the start: unused landscape photo folders, week-old weather files and (by remote config) long unused appdata files are deleted, fresh ones kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class FilesPurgeControllerTest {
    @After
    fun tearDown() {
        System.clearProperty("remoteconfig.values")
        AppStart.reset()
    }

    @Test
    fun unusedPhotosAndOldWeatherArePurged() {
        val photos = File(LandscapeServer.getCachePath(), "9999").apply { mkdirs() }
        val weather = File(WeatherManager.getWeatherCachePath()).apply { mkdirs() }
        val old = File(weather, "old.json").apply { writeText("{}"); setLastModified(System.currentTimeMillis() - 8 * 86_400_000L) }
        val fresh = File(weather, "fresh.json").apply { writeText("{}") }
        // the remote config turns the appdata purge on; an appdata file last used 31 days ago goes
        val values = File.createTempFile("remote", ".json").apply { writeText("""{"purge_appdata": true}""") }
        System.setProperty("remoteconfig.values", values.path)
        val appdata = File(RuntimeEnvironment.getApplication().filesDir, "appdata/water/old.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        MpOptionsDatabaseAccess.db.appdataDao.insert(AppdataEntity("water/old.jpg", System.currentTimeMillis() - 31 * 86_400_000L))
        var loaded = false
        HostApp.getInstance().startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        // the user changes a setting: the purge runs once the options settled (20 s after their last save)
        options.NotificationOptions.setEnabled(!options.NotificationOptions.isEnabled())
        YoModel.options.apply()
        // the save ends on another thread, so the clock moves on until the purge has run
        runMainLooperUntil("purged") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            !photos.exists() && !old.exists() && !appdata.exists()
        }
        assertTrue(fresh.exists())
    }
}
