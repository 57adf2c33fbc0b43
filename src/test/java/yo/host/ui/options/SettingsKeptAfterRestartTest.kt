package yo.host.ui.options

import android.view.ViewGroup
import android.widget.ListView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import yo.host.YoWindowApplication
import yo.lib.mp.model.weather.WeatherManager

/** Job 26.1: a choice made on the settings is written to options.json and is there again when the program starts again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class SettingsKeptAfterRestartTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun forecastProviderPickedInWeatherSettingsComesBackAfterRestart() {
        val activity = AppStart.launchMain().setup().get()
        MainMenu.click(AppStart.untilReady(activity), "weather")
        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "Foreca" }, 0)
        AppStart.host.run(0.2)
        val app = RuntimeEnvironment.getApplication() as YoWindowApplication
        assertTrue(File(app.filesDir, "options.json").readText().contains("\"forecast\":\"foreca\""))

        // the program starts again: its Application starts the host, which reads the options at the main screen's load
        AppStart.reset()
        app.onCreate()
        AppStart.untilReady(AppStart.launchMain().setup().get())
        assertEquals("foreca", WeatherManager.getProviderId(WeatherManager.FORECAST))
    }
}
