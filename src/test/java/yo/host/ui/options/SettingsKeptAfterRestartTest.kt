/*
 * Two tests change settings through the UI and check options.json in the app's files directory.
 * The first picks a forecast provider in WeatherSettingsActivity, then calls AppStart.reset and
 * the Application's onCreate, launches the main screen again and checks the provider id read back.
 * The second picks units and sound through the guided steps that rows of SettingsActivity open,
 * and checks the managers and the file. It then waits until the HUD text and every forecast tile
 * that has weather show temperatures formatted in the new units.
 */
package yo.host.ui.options

import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import androidx.leanback.app.GuidedStepSupportFragment
import config.AppConfig
import font.ColorFilter2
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
import testing.runMainLooperUntil
import units.UnitManager
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/** A choice made on the settings is written to options.json and is there again when the program starts again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class SettingsKeptAfterRestartTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun forecastProviderPickedInWeatherSettingsComesBackAfterRestart() {
        val activity = AppStart.launchMain().setup().get()
        MainMenu.click(AppStart.untilReady(activity), "weather")
        // Robolectric only records started activities, so the settings activity is built from the
        // intent the menu click recorded.
        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // first throws NoSuchElementException if no row's adapter item equals the label.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "Foreca" }, 0)
        AppStart.host.run(0.2)
        val app = RuntimeEnvironment.getApplication() as YoWindowApplication
        // A substring check on the raw JSON, so key order and the other options do not matter.
        assertTrue(File(app.filesDir, "options.json").readText().contains("\"forecast\":\"foreca\""))

        // the program starts again: its Application starts the host, which reads the options at the main screen's load
        AppStart.reset()
        // onCreate is called by hand on the same Application instance, since nothing calls it
        // again within the test.
        app.onCreate()
        AppStart.untilReady(AppStart.launchMain().setup().get())
        assertEquals("foreca", WeatherManager.getProviderId(WeatherManager.FORECAST))
    }

    /** A phone's Settings offers Units and Sound (the TV's steps); the choices are written to options.json and the HUD and the forecast's day tiles follow the units. */
    @Test
    fun unitsAndSoundPickedOnPhoneSettingsAreSaved() {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        MainMenu.click(main, "settings")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Each pick clicks a row, clicks the action with the given title in the current guided
        // step, then goes back. The looper is idled after the row click and after back so the
        // fragment transactions finish before the next lookup.
        fun pick(row: String, action: String) {
            val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == row }, 0)
            shadowOf(Looper.getMainLooper()).idle()
            val step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(settings.supportFragmentManager)!!
            step.onGuidedActionClicked(step.actions.first { it.title == action })
            settings.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The other system is always picked, so the units really change: us goes to metric,
        // anything else goes to us.
        val units = if (UnitManager.getCurrentSystem().getId() == "us") "metric" else "us"
        // The step's action titles are translated, so the system's name is translated the same way
        // before matching.
        pick("Units", AppConfig.translate(UnitManager.getSystem(units).getName()))
        // The 70% action corresponds to the 0.7 volume asserted below.
        pick("Sound", "70%")
        assertEquals(units, UnitManager.getCurrentSystem().getId())
        assertEquals(0.7f, SoundOptions.volume, 0.001f)
        val app = RuntimeEnvironment.getApplication() as YoWindowApplication
        // Only the quoted id is searched for, not its key.
        assertTrue(File(app.filesDir, "options.json").readText().contains("\"$units\""))
        val weather = (main.win.getModel().getLocation().weather.current.record as CurrentWeatherRecord).weather
        val temperature = WeatherUtil.formatTemperature(weather, false)
        // The expected text is formatted from the current weather record in the new units and
        // searched for in the stage trees' text dump.
        runMainLooperUntil("HUD in $units units") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("text=\"$temperature") }
        val panel = main.win.glView.getHudView().getForecastPanelController().getForecastPanel()
        // Gives one Boolean per tile with weather, true when the text of the tile's last
        // ColorFilter2 child equals that weather's formatted temperature.
        fun tilesInUnits() = panel.getTiles().filter { it.weather != null }.map { it.getChildren().filterIsInstance<ColorFilter2>().last().getText() == WeatherUtil.formatTemperature(it.weather!!, false) }
        // isNotEmpty matters because all() is true on an empty list, which would pass before any
        // tile has weather.
        runMainLooperUntil("forecast tiles in $units units") { AppStart.host.run(0.2); tilesInUnits().let { it.isNotEmpty() && it.all { same -> same } } }
    }
}
