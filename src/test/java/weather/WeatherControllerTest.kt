package weather

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
import java.time.Duration

/** The host's background work: the home's current weather is loaded every half hour; the remote config job is scheduled. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WeatherControllerTest {
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        server?.stop()
        AppStart.reset()
    }

    @Test
    fun homeWeatherIsLoadedInTheBackground() {
        server = LocalServer().start().also { it.install() }
        // the weather an earlier test loaded (the cache's memory outlives it)
        WeatherManager.getCache().clearMemory()
        var loaded = false
        HostApp.getInstance().startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        val manager = YoModel.locationManager
        val request = manager.createWeatherRequest(manager.resolveHomeId(), WeatherManager.CURRENT)
        assertNull(WeatherManager.getCache().getRecord(request, false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        runMainLooperUntil("current weather loaded") { WeatherManager.getCache().getRecord(request, false)?.isUpdated == true }
        assertTrue(WorkScheduler.getInstance(HostApp.getInstance().context).isScheduled(JobsController.CONFIG_JOB))
    }
}
