/*
 * Tests LocationPropertiesActivity against the full app started by AppStart with Paris,
 * "gn:2988507", passed in the launch intent. The tests rename the place, pick its landscape and
 * season, make it home, answer the current-location permission, switch its current-weather source
 * and recreate the screen, then check the results in the activity's result intent, in YoModel and
 * LocationInfoCollection, and on the main screen's stage. Each test first waits until the place's
 * info is loaded, because the properties screen reads it from LocationInfoCollection; tearDown
 * resets AppStart.
 */
package yo.location.ui.mp.properties

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import location.LocationPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * A place's properties, opened as the search's row menu opens them (window 9) for a place the
 * app opened from an intent: renamed, its landscape picked, made home, then offering "use current location"
 * (unchecked again when its permission is denied, checked when allowed); the main screen shows the new name, after a restart too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class LocationPropertiesActivityTest {
    private val place = "gn:2988507"

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun propertiesOfferNameLandscapeSeasonHomeAndCurrentLocation() {
        // The locationId extra makes the main screen open Paris, which loads its info.
        AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", place)).setup().get())
        runMainLooperUntil("place loaded") { AppStart.host.run(0.2); LocationInfoCollection.getOrNull(place) != null }
        // home=false opens the screen as for a place that is not home.
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java)
            .putExtra("locationId", place).putExtra("home", false)
        val a = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        assertEquals(LocationInfoCollection.get(place).name, a.findViewById<TextView>(R.id.title).text.toString())
        // The current-location switch stays hidden until the place is home.
        assertEquals(View.GONE, a.findViewById<View>(R.id.use_current_location).visibility)
        assertEquals("Season", a.findViewById<CheckBox>(R.id.season_switch).text.toString())
        a.findViewById<TextView>(R.id.landscape_name).performClick()
        // Tapping the landscape name starts the picker by action rather than by class.
        assertEquals("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE", shadowOf(a).nextStartedActivity.action)
        a.findViewById<EditText>(R.id.name).setText("Paris, France")
        a.findViewById<Button>(R.id.rename_button).performClick()
        a.findViewById<Button>(R.id.make_home_button).performClick()
        // Once the place is home the title reads "Home" and the Make Home button is hidden.
        assertEquals("Home", a.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.make_home_button).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.use_current_location).visibility)
        // "Current location" asks the permission; Deny leaves the switch unchecked
        val currentLocation = a.findViewById<CompoundButton>(R.id.use_current_location)
        currentLocation.performClick()
        val request = shadowOf(a).lastRequestedPermission
        // Every requested permission is answered as denied.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertFalse(currentLocation.isChecked)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        // Back finishes the screen with RESULT_OK and flags that tell the caller what changed.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val result = shadowOf(a).resultIntent
        assertEquals(place, result.getStringExtra("locationId"))
        assertTrue(result.getBooleanExtra("nameChanged", false) && result.getBooleanExtra("homeChanged", false))
        assertEquals("Paris, France", LocationInfoCollection.get(place).name)
        assertEquals(place, YoModel.locationManager.fixedHomeId)
        // the main screen's header shows the new name, after a restart too
        fun nameShown() = runMainLooperUntil("new name shown") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("\"Paris, France\"") }
        nameShown()
        AppStart.reset()
        (RuntimeEnvironment.getApplication() as YoWindowApplication).onCreate()
        AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", place)).setup().get())
        nameShown()
        // made home on a new screen, "Current location" allowed: geo location is on and the switch checked
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val b = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        b.findViewById<Button>(R.id.make_home_button).performClick()
        val allowed = b.findViewById<CompoundButton>(R.id.use_current_location).also { it.performClick() }
        val asked = shadowOf(b).lastRequestedPermission
        // Granted in the shadow as well, so later permission checks pass and not only the
        // callback.
        shadowOf(b.application).grantPermissions(*asked.requestedPermissions)
        b.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(YoModel.locationManager.isGeoLocationEnabled && allowed.isChecked)
    }

    /** A season picked and saved shows on the main screen's landscape at once, and clearing it gives back the date's. */
    @Test
    fun aSavedSeasonShowsWithoutARestart() {
        val main = AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", place)).setup().get())
        // The season used by the landscape now on the main screen.
        fun season() = main.win.glView.getHudView().getCurrentLandscape().context.season
        // Waits until Paris is shown and its landscape has a season, so dated holds the season of
        // the date.
        runMainLooperUntil("place shown") { AppStart.host.run(0.2); main.win.getModel().getLocation().getInfo()?.id == place && season().isNotEmpty() }
        val dated = season()
        // Opens the properties, taps the season switch and, given a pick, chooses it in the dialog
        // that opens; with null the tap only turns the season off. Back saves.
        fun save(pick: String?) {
            val intent = Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java).putExtra("locationId", place)
            val a = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
            a.findViewById<CheckBox>(R.id.season_switch).performClick()
            if (pick != null) {
                val list = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
                // first() throws when no item matches, which fails the test on a missing season
                // name.
                val item = (0 until list.count).first { list.getItemAtPosition(it) == pick }
                list.performItemClick(list.adapter.getView(item, null, list), item, list.getItemIdAtPosition(item))
            }
            a.onBackPressedDispatcher.onBackPressed()
        }
        // Picks a season other than the date's, so the change shows: "spring" gives "summer",
        // anything else "spring".
        val spring = if (dated == "spring") "summer" else "spring"
        // The dialog lists names starting with a capital, e.g. "Spring".
        save(spring.replaceFirstChar { it.uppercase() })
        runMainLooperUntil("$spring shown") { AppStart.host.run(0.2); season() == spring }
        save(null)
        runMainLooperUntil("$dated shown again") { AppStart.host.run(0.2); season() == dated }
    }

    /** The place's "Current weather" row opens the place's own picker; Yr.no picked there is the row's source on return; Make Home is reached below the rows. */
    @Test
    fun currentWeatherRowOpensThePlacesPickerAndShowsThePick() {
        AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", place)).setup().get())
        runMainLooperUntil("place loaded") { AppStart.host.run(0.2); LocationInfoCollection.getOrNull(place) != null }
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java).putExtra("locationId", place)
        val a = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        val rows = a.findViewById<LinearLayout>(R.id.weather_items)
        fun text(row: Int, id: Int) = rows.getChildAt(row).findViewById<TextView>(id).text.toString()
        // Exactly two weather rows, current then forecast.
        assertEquals(listOf("Current weather", "Weather forecast"), (0 until rows.childCount).map { text(it, android.R.id.text1) })
        rows.getChildAt(0).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(place, started.intent.getStringExtra(CurrentWeatherSettingsActivity.EXTRA_LOCATION_ID))
        val picker = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, started.intent).setup().get()
        val sources = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The list has one item ahead of the providers, hence 1 plus the provider's index.
        sources.performItemClick(null, 1 + CurrentWeatherSettingsActivity.PROVIDERS.indexOf("yr"), 0)
        // Hands the picker's result back to the properties screen as the system would.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(WeatherManager.getProviderName("yr"), text(0, android.R.id.text2))
        // on a phone the screen scrolls, so Make Home below the rows keeps its height and takes a tap
        val makeHome = a.findViewById<Button>(R.id.make_home_button)
        // Scrolls the button into view inside the scrolling screen.
        makeHome.requestRectangleOnScreen(Rect(0, 0, makeHome.width, makeHome.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = Rect().also { assertTrue(makeHome.getGlobalVisibleRect(it)) }
        // The visible part is as tall as the button, so it is not clipped.
        assertTrue(makeHome.height > 0 && shown.height() == makeHome.height)
        makeHome.performClick()
        assertEquals(place, YoModel.locationManager.fixedHomeId)
    }

    /** Turned (recreated), the home's screen tells "Current location" turned on once, not once more for the screen it was. */
    @Test
    fun aRecreatedScreenTellsCurrentLocationOnce() {
        AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", place)).setup().get())
        runMainLooperUntil("place loaded") { AppStart.host.run(0.2); LocationInfoCollection.getOrNull(place) != null }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*LocationPermissions.getPermissions())
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java)
            .putExtra("locationId", place).putExtra("home", true)
        // recreate rebuilds the activity, as a rotation does, before the tap.
        val a = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().recreate().get()
        val shown = ShadowToast.shownToastCount()
        a.findViewById<CompoundButton>(R.id.use_current_location).performClick()
        // Exactly one toast more, not one from the screen that was replaced too.
        assertEquals(shown + 1, ShadowToast.shownToastCount())
    }
}
