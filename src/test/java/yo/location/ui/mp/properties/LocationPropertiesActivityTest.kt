package yo.location.ui.mp.properties

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
import testing.AppStart
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

/** Job 17: a place's properties, opened as the search's row menu opens them (window 9), renamed and made home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LocationPropertiesActivityTest {
    private val paris = "gn:2988507"

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun renameAndMakeHomeAreSavedAndSentBack() {
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"$paris","name":"Paris",
            "path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""))
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java)
            .putExtra("locationId", paris).putExtra("home", false)
        val a = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        assertEquals("Paris", a.findViewById<TextView>(R.id.title).text.toString())
        a.findViewById<EditText>(R.id.name).setText("Paris, France")
        a.findViewById<Button>(R.id.rename_button).performClick()
        a.findViewById<Button>(R.id.make_home_button).performClick()
        assertEquals("Home", a.findViewById<TextView>(R.id.title).text.toString())
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val result = shadowOf(a).resultIntent
        assertEquals(paris, result.getStringExtra("locationId"))
        assertTrue(result.getBooleanExtra("nameChanged", false) && result.getBooleanExtra("homeChanged", false))
        assertEquals("Paris, France", LocationInfoCollection.get(paris).name)
        assertEquals(paris, YoModel.locationManager.fixedHomeId)
    }
}
