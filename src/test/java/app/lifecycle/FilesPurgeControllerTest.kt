package app.lifecycle

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.weather.WeatherManager
import java.io.File
import java.time.Duration

/** Housekeeping after the start: unused landscape photo folders and week-old weather files are deleted, fresh ones kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class FilesPurgeControllerTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun unusedPhotosAndOldWeatherArePurged() {
        val photos = File(LandscapeServer.getCachePath(), "9999").apply { mkdirs() }
        val weather = File(WeatherManager.getWeatherCachePath()).apply { mkdirs() }
        val old = File(weather, "old.json").apply { writeText("{}"); setLastModified(System.currentTimeMillis() - 8 * 86_400_000L) }
        val fresh = File(weather, "fresh.json").apply { writeText("{}") }
        var loaded = false
        HostApp.getInstance().startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        // the user changes a setting: the purge runs once the options settled (20 s after their last save)
        options.NotificationOptions.setEnabled(!options.NotificationOptions.isEnabled())
        YoModel.options.apply()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        runMainLooperUntil("purged: photos ${photos.exists()}, old weather ${old.exists()}") { !photos.exists() && !old.exists() }
        assertTrue(fresh.exists())
    }
}
