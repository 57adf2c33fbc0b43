/*
 * Opens the app and waits until it is ready and weather is loaded. It notes the report count,
 * opens report_weather from the menu and picks list item 5. It then checks that the user weather
 * becomes "rain", the count rises by one, and the HUD tree shows a thanks text. It then opens help
 * and checks its message text.
 */
package report

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

/** Report weather and help, from the menu: the weather picked is kept and thanked for on the HUD; help shows its tips. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class ReportWeatherDialogTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun reportedWeatherIsKeptAndThankedForAndHelpShowsItsTips() {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        // Each poll steps the host by 0.1 s, so weather loading can advance between checks.
        runMainLooperUntil("weather loaded") { AppStart.host.run(0.1); main.win.mainWeatherInfo() != null }
        val count = UserWeatherOptions.getReportCount()
        MainMenu.click(main, "report_weather")
        val report = activity.supportFragmentManager.findFragmentByTag("send_weather_dialog") as ReportWeatherDialog
        val list = (report.dialog as AlertDialog).listView
        // Position 5 is the list item the assertions below expect to report "rain".
        list.performItemClick(null, 5, 0)
        // Running the host a second gives the pick time to reach the weather manager and the HUD.
        AppStart.host.run(1.0)
        assertEquals("rain", WeatherManager.userWeather.weatherId)
        assertEquals(count + 1, UserWeatherOptions.getReportCount())
        val stage = AppStart.host.stageTrees()
        // Any one of these three texts on the HUD counts as thanks.
        val thanks = listOf("Thank you!", "Send weather more often", UserWeather.getDescriptionForId("rain") + ". ")
        assertTrue("no thanks on the HUD:\n$stage", thanks.any { stage.contains(it) })

        MainMenu.click(main, "help")
        // The help dialog is taken as the last dialog shown.
        val help = MainMenu.dialogs().last()
        assertTrue(help.findViewById<TextView>(android.R.id.message).text.contains("Swipe the landscape"))
    }
}
