package yo.radar

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import radar.RadarArgs
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/** The rain radar: the launcher shortcut opens the home's radar map, with the tile server's tiles around it; another place has its own, and a place switched to on the main screen opens its own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class RadarActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppStart.reset()

    /** The radar's place text and the tiles it shows, once they have come. */
    private fun open(intent: Intent): Pair<String, List<String>> {
        val radar = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        val root = radar.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val tiles = root.getChildAt(1) as ViewGroup
        // the tiles covering the map's view (at least 320 x 470 px: 2 x 2 tiles of 256 px)
        runMainLooperUntil("radar tiles") { tiles.childCount >= 4 }
        val shown = (0 until tiles.childCount).map { tiles.getChildAt(it) as ImageView }
        assertTrue(shown.all { it.drawable != null })
        return Pair((root.getChildAt(0) as TextView).text.toString(), shown.map { it.contentDescription.toString() })
    }

    @Test
    fun radarShowsTilesAroundThePlace() {
        AppStart.untilReady(AppStart.launchMain().setup().get())
        val home = open(ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == "radar" }.intent)
        assertTrue(home.first, home.first.contains("51.75"))
        // Oxford's tile at zoom 6 among them
        assertTrue(home.second.toString(), home.second.contains("x=31, y=21, zoom=6"))
        // a place the radar doesn't know opens at home
        val unknown = open(Intent(app, RadarActivity::class.java).putExtra(RadarArgs.LOCATION_ID, "gn:999999999"))
        assertTrue(unknown.first, unknown.first.contains("51.75"))
        val singapore = open(Intent(app, RadarActivity::class.java).putExtras(RadarArgs.create(1.29, 103.85, null)))
        assertNotEquals(home.second, singapore.second)
    }

    @Test
    fun afterTheLocationIsSwitchedTheRadarOpensAtTheNewPlace() {
        val controller = AppStart.launchMain().setup()
        val main = AppStart.untilReady(controller.get())
        val home = main.getLocationInfo().getEarthPosition().getLatitude()
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2988507"))
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("place shown") { AppStart.host.run(0.2); location.id == "gn:2988507" && location.getInfo() != null }
        AppStart.host.run(0.2)
        main.openRadarActivity2()
        val latitude = shadowOf(controller.get()).nextStartedActivity.getDoubleExtra(RadarArgs.LATITUDE, Double.NaN)
        assertNotEquals(home, latitude, 0.01)
        assertEquals(location.getInfo()!!.getEarthPosition().getLatitude(), latitude, 0.01)
    }
}
