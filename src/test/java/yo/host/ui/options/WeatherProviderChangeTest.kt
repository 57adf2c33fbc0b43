/*
 * An end-to-end Robolectric test: a forecast provider picked in the weather settings reaches the
 * main screen, and the screen reloads its weather from that provider. The test waits for the first
 * forecast, opens the weather screen through the main menu, and builds that screen from the
 * recorded intent. It then hands the screen's result back to the main activity and waits until a
 * response comes from the new provider.
 */
package yo.host.ui.options

import android.view.ViewGroup
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/** A forecast provider picked in the weather settings reloads the main screen's weather from that provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WeatherProviderChangeTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun forecastProviderPickedReloadsTheSelectedLocationsForecast() {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        val forecast = main.win.getModel().getLocation().weather.forecast
        // Each loop step advances the host clock by 0.1 until the first forecast record reports
        // itself updated.
        runMainLooperUntil("first forecast") { AppStart.host.run(0.1); forecast.record?.isUpdated == true }
        // The first forecast must come from "yr", so the later switch is a real change of
        // provider.
        assertEquals("yr", forecast.getLastResponseLongtermProviderId())

        MainMenu.click(main, "weather")
        val request = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, request).setup().get()
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Picks the row whose adapter item is the string "Foreca"; first throws if there is no
        // such row.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "Foreca" }, 0)
        // Passes back both the result code and the result intent, which the main activity uses to
        // reload.
        shadowOf(activity).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        runMainLooperUntil("forecast from Foreca") { AppStart.host.run(0.1); forecast.getLastResponseLongtermProviderId() == "foreca" }
    }
}
