package yo.weather.ui.mp

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import core.ContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weatherlist.LocationWeatherViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.WeatherManager

/** The current weather provider picked for one place, saved on it and read back by the settings screens. */
@RunWith(RobolectricTestRunner::class)
class LocationWeatherProviderTest {
    private val paris = "gn:2988507"

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"$paris","name":"Paris",
            "path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""))
    }

    @After
    fun tearDown() {
        MpOptionsDatabaseAccess.close()
        YoModel.locationManager.selectLocation(LocationManager.HOME_ID)
        LocationInfoCollection.clear()
    }

    private fun openPicker() = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java,
        Intent().putExtra(CurrentWeatherSettingsActivity.EXTRA_LOCATION_ID, paris)).setup().get()

    private fun list(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView

    private fun pick(activity: Activity, row: Int): Intent? {
        list(activity).performItemClick(null, row, row.toLong())
        return shadowOf(activity).resultIntent
    }

    @Test
    fun providerPickedForPlaceIsSavedAndReadBackAndDefaultClearsIt() {
        val foreca = 1 + CurrentWeatherSettingsActivity.PROVIDERS.indexOf("foreca")
        val result = pick(openPicker(), foreca)!!
        assertEquals("foreca", result.getStringExtra("providerId"))
        assertEquals("foreca", YoModel.locationManager.getLocationProviderId(paris, WeatherManager.CURRENT))
        val saved = LocationInfo.parseJsonString(LocationInfoCollection.get(paris).toJsonString())
        assertEquals("foreca", saved.getProviderId(WeatherManager.CURRENT))
        assertEquals(foreca, list(openPicker()).checkedItemPosition)

        YoModel.locationManager.selectLocation(paris)
        val model = LocationWeatherViewModel().apply { load() }
        assertEquals("foreca", model.items.value!![0].providerId)
        assertNotEquals("foreca", model.items.value!![1].providerId)

        assertNull(pick(openPicker(), 0)!!.getStringExtra("providerId"))
        assertNull(YoModel.locationManager.getLocationProviderId(paris, WeatherManager.CURRENT))
    }
}
