package temperature

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalServer
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import java.time.Duration

/** The host's background checks: a big temperature change since the last check is told with a notification. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class TemperatureLeapControllerTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        server?.stop()
        AppStart.reset()
    }

    @Test
    fun leapSinceTheLastCheckIsNotified() {
        server = LocalServer().start().also { it.install() }
        // the weather an earlier test loaded (the cache's memory outlives it)
        WeatherManager.getCache().clearMemory()
        var loaded = false
        HostApp.getInstance().startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        // the weather controller's half-hourly update loads the home's current weather
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        val manager = YoModel.locationManager
        val request = manager.createWeatherRequest(manager.resolveHomeId(), WeatherManager.CURRENT)
        runMainLooperUntil("current weather loaded") { (WeatherManager.getCache().getRecord(request, false) as? CurrentWeatherRecord)?.isUpdated == true }
        // the last check (stored by it) found it far colder
        YoModel.settings.putString("temperatureLeapLast", "-60.0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        runMainLooperUntil("leap notified: ${nm.allNotifications.map { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT) }}") {
            nm.allNotifications.any { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "Temperature leap" &&
                it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString().startsWith("+") }
        }
    }
}
