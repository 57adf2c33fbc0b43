package weather

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalServer
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import work.WorkScheduler
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.host.worker.JobsController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.location.ui.mp.properties.LocationPropertiesActivity
import java.time.Duration

/**
 * The host's background work: the home's current weather is loaded every half hour, the remote
 * config job is scheduled, and a big temperature change since the last check is told with a notification that opens the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WeatherControllerTest {
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        server?.stop()
        AppStart.reset()
    }

    /** The host loaded in the background (no screen), then its half-hourly update of the home's current weather. */
    private fun loadHostAndHomeWeather() {
        server = LocalServer().start().also { it.install() }
        // the weather an earlier test loaded (the cache's memory outlives it)
        WeatherManager.getCache().clearMemory()
        var loaded = false
        HostApp.getInstance().startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        val manager = YoModel.locationManager
        val request = manager.createWeatherRequest(manager.resolveHomeId(), WeatherManager.CURRENT)
        assertTrue(WeatherManager.getCache().getRecord(request, false)?.isUpdated != true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        runMainLooperUntil("current weather loaded") { WeatherManager.getCache().getRecord(request, false)?.isUpdated == true }
    }

    @Test
    fun homeWeatherIsLoadedInTheBackground() {
        loadHostAndHomeWeather()
        assertTrue(WorkScheduler.getInstance(HostApp.getInstance().context).isScheduled(JobsController.CONFIG_JOB))
    }

    @Test
    fun temperatureLeapSinceTheLastCheckIsNotified() {
        loadHostAndHomeWeather()
        // the last check (stored by it) found it far colder at the same place
        YoModel.settings.putString("temperatureLeapLast", "-60.0")
        YoModel.settings.putString("temperatureLeapLastId", YoModel.locationManager.resolveHomeId())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        runMainLooperUntil("leap notified: ${nm.allNotifications.map { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT) }}") {
            nm.allNotifications.any { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "Temperature leap" &&
                it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString().startsWith("+") }
        }
        val tap = shadowOf(nm.allNotifications.single { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "Temperature leap" }.contentIntent)
        assertTrue(tap.savedIntent.hasCategory("temperature_leap_notification"))
    }

    /**
     * Make Home on a place at 24 °C (10° N) after a check at Oxford (−1 °C), then on Oxford again: each next check
     * keeps the new home's temperature and tells of no leap.
     */
    @Test
    fun checksAfterMakeHomeOnAnotherPlaceTellNoLeap() {
        val place = "gn:364007500"
        AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", place)).setup().get())
        val manager = YoModel.locationManager
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        fun checkAtHome() {
            runMainLooperUntil("home weather loaded") {
                AppStart.host.run(0.2)
                WeatherManager.getCache().getRecord(manager.createWeatherRequest(manager.resolveHomeId(), WeatherManager.CURRENT), false)?.isUpdated == true
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
            assertTrue(nm.allNotifications.none { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "Temperature leap" })
        }
        // Make Home on the place's properties
        fun makeHome(id: String) = Robolectric.buildActivity(LocationPropertiesActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java).putExtra("locationId", id).putExtra("home", false)).setup().get().apply {
            findViewById<Button>(yo.app.R.id.make_home_button).performClick()
            onBackPressedDispatcher.onBackPressed()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        checkAtHome()
        makeHome(place)
        checkAtHome()
        makeHome("gn:2640729")
        checkAtHome()
    }
}
