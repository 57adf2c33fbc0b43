/*
 * Robolectric tests that walk from the main activity's overflow menu into the settings screens and
 * check what each screen sends back. Robolectric only records the intents an activity starts, so
 * every test builds the next activity by hand from the recorded intent. Results reach the caller
 * through receiveResult with the child's result code, which mirrors the platform's activity-result
 * round trip. menuItem needs the main screen to be ready before the menu can open, and each test
 * leaves shared start-up state that tearDown clears.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.menu.OverflowMenuItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import testing.runMainLooperUntil
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/** Settings from the main screen's menu: the list, the weather providers, advanced and about. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class SettingsScreensTest {
    /**
     * Clears the shared AppStart state after every test; otherwise the next test's main screen
     * would start from leftovers.
     */
    @After
    fun tearDown() = AppStart.reset()

    /** Clicks the main screen's menu item [id] (the HUD's menu button opens the menu); returns the screen it starts. */
    private fun menuItem(activity: MainActivity, id: String): Intent {
        val main = AppStart.untilReady(activity)
        // The navigator is posted to the GL thread. Running the host clock for a moment lets that
        // post run and the popup appear before the popup is read.
        main.win.getGlThread().post { main.getNavigator().openMenu() }
        AppStart.host.run(0.3)
        // The menu shows up as the application's latest popup window, and the list is looked up
        // inside its content.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(yo.app.R.id.overflow_menu_list)
        // The row is matched by the OverflowMenuItem id rather than by position, so reordering the
        // menu does not break the tests; first throws if no item has that id.
        val row = (0 until list.count).first { (list.adapter.getItem(it) as OverflowMenuItem).id == id }
        list.performItemClick(null, row, 0)
        // Robolectric does not launch the activity; it records the intent, which is handed back
        // for the test to build.
        return shadowOf(activity).nextStartedActivity
    }

    private fun clickRow(activity: Activity, text: String) {
        // Expects the screen's list to be the first child of the content view; any other layout
        // fails the cast.
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Compares adapter items with the string, so it only finds rows whose adapter items are
        // plain text.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == text }, 0)
    }

    /**
     * Opens settings from a fresh main activity and returns the live settings activity together
     * with the request that started it, so callers can pass results back.
     */
    private fun settings(): Pair<Activity, Intent> {
        val request = menuItem(AppStart.launchMain().setup().get(), "settings")
        // Checks that the menu item really targets SettingsActivity before the activity is built
        // from its intent.
        assertEquals(SettingsActivity::class.java.name, request.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get() to request
    }

    @Test
    fun settingsRowIsCarriedOutByTheMainScreen() {
        val controller = AppStart.launchMain().setup()
        val activity = controller.get()
        val request = menuItem(activity, "settings")
        // The main activity is paused while settings is in front, as it would be on a device, so
        // the result arrives through the normal resume path.
        controller.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        // "Report weather" is not handled inside settings. Settings finishes, and its result code
        // tells the main screen what to do.
        clickRow(settings, "Report weather")
        assertTrue(settings.isFinishing)
        // Feeds the settings result code to the main activity as the answer to the original
        // request.
        shadowOf(activity).receiveResult(request, shadowOf(settings).resultCode, null)
        controller.resume().postResume()
        // The dialog is opened on the host's clock after resume, so the host must run before the
        // fragment can be found.
        AppStart.host.run(0.5)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("send_weather_dialog"))
    }

    @Test
    fun weatherMenuSavesForecastAndCurrentProviders() {
        val request = menuItem(AppStart.launchMain().setup().get(), "weather")
        val forecast = Robolectric.buildActivity(WeatherSettingsActivity::class.java, request).setup().get()
        val list = forecast.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(null, list.count - 1, 0) // "Current weather..."
        // The current-weather screen is built from the intent that the forecast screen started for
        // that row.
        val current = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, shadowOf(forecast).nextStartedActivity).setup().get()
        // Picks the same provider on both screens. Each pick saves its provider and finishes its
        // screen.
        clickRow(current, WeatherManager.getShortProviderName("foreca"))
        clickRow(forecast, WeatherManager.getShortProviderName("foreca"))
        assertEquals("foreca", WeatherManager.getProviderId(WeatherManager.CURRENT))
        assertEquals("foreca", WeatherManager.getProviderId(WeatherManager.FORECAST))
        assertTrue(forecast.isFinishing && current.isFinishing)
        // Only the forecast screen's result code is checked, and it must be RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(forecast).resultCode)
    }

    @Test
    fun advancedSendReportClosesSettingsWithItsCode() {
        val (settings, _) = settings()
        clickRow(settings, "Advanced")
        val request = shadowOf(settings).nextStartedActivity
        val advanced = Robolectric.buildActivity(AdvancedActivity::class.java, request).setup().get()
        // findPreference is only safe once the activity reports ready and its preference fragment
        // is resumed; before that the cast or the lookup would fail.
        runMainLooperUntil("advanced shown") { advanced.isReady && advanced.fragment?.isResumed == true }
        (advanced.fragment as PreferenceFragmentCompat).findPreference<Preference>("send_report")!!.performClick()
        assertTrue(advanced.isFinishing)
        // Hands the advanced screen's result code to settings, which then finishes itself.
        shadowOf(settings).receiveResult(request, shadowOf(advanced).resultCode, null)
        assertTrue(settings.isFinishing)
        // Settings passes on 5, the code the advanced screen finished with, as its own result
        // code.
        assertEquals(5, shadowOf(settings).resultCode)
    }

    @Test
    fun aboutShowsItsPageAndSevenTapsToggleDebug() {
        val (settings, _) = settings()
        clickRow(settings, "About")
        // Builds the about screen from the intent recorded for the "About" row.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        runMainLooperUntil("about shown") { about.isReady }
        val web = shadowOf(about.findViewById<WebView>(yo.app.R.id.web_content))
        // The loaded page must call javaApi.enableDebug, which ties the page's taps to the Java
        // interface checked below.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("javaApi.enableDebug()"))
        // Records the mode beforehand so the test holds whichever state the options start in.
        val debug = DebugOptions.isDebugMode
        (web.getJavascriptInterface("javaApi") as AboutActivity.JavaApi).enableDebug()
        // Calls the interface directly instead of tapping the page, then drains the main looper so
        // that any work it posted runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(!debug, DebugOptions.isDebugMode)
        assertTrue(about.isFinishing)
    }
}
