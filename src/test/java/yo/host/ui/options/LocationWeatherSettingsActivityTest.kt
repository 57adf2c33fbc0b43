/*
 * Adds a place to LocationInfoCollection from a JSON string, loads the host, selects the place and
 * opens LocationWeatherSettingsActivity. Clicking the first row must start
 * CurrentWeatherSettingsActivity for a result, carrying the place's id. That picker is then built
 * from the same intent, a provider row is clicked, and the choice must be stored for that place in
 * the location manager. Handing the picker's result back through receiveResult then lets the
 * settings screen show the provider's display name as its first row's subtitle.
 */
package yo.host.ui.options

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rows.ListRow
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/** The weather source of the selected place: its current weather row opens the provider picker for the place; the pick is saved on the place and shown. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LocationWeatherSettingsActivityTest {
    private val paris = "gn:2988507"

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun currentWeatherProviderPickedForThePlaceIsSavedAndShown() {
        // Put into the collection before the host loads and before selectLocation is called with
        // the same id.
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"$paris","name":"Paris",
            "path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""))
        var loaded = false
        HostApp.getInstance().startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        YoModel.locationManager.selectLocation(paris)
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java,
            Intent(app, LocationWeatherSettingsActivity::class.java)).setup().get()
        runMainLooperUntil("settings ready") { settings.isReady }
        assertEquals("Paris", settings.title.toString())
        val list = settings.findViewById<ListView>(R.id.list)
        list.performItemClick(null, 0, 0)
        // The recorded request keeps the intent and request code that receiveResult needs below.
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(paris, request.intent.getStringExtra(CurrentWeatherSettingsActivity.EXTRA_LOCATION_ID))

        val picker = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, request.intent).setup().get()
        // The picker's list is found as the first child of the content frame rather than by an id.
        val providers = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The list has one row before the providers, so a provider's row is its index in PROVIDERS
        // plus 1. Index 2 would give row 3.
        val foreca = 1 + CurrentWeatherSettingsActivity.PROVIDERS.indexOf("foreca")
        providers.performItemClick(null, foreca, foreca.toLong())
        // The pick is already saved at click time, before any result reaches the settings screen.
        assertEquals("foreca", YoModel.locationManager.getLocationProviderId(paris, WeatherManager.CURRENT))
        // Robolectric does not pass results between separately built activities, so the result is
        // delivered by hand.
        shadowOf(settings).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(WeatherManager.getProviderName("foreca"), (list.adapter.getItem(0) as ListRow).subtitle)
    }
}
