package yo.location.ui.mp.search

import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.location.ui.mp.properties.LocationPropertiesActivity

/** Jobs 15 and 16: the location search opened from the header's title, and its rows' menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class LocationSearchTest {
    private val paris = "gn:2988507"

    @After
    fun tearDown() = AppStart.reset()

    /** Launches the app, opens the search as the header's location title does and types "par" in it. */
    private fun searchParis(): Pair<MainActivity, View> {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"$paris","name":"Paris",
            "path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""))
        // what a tap on the header's location title asks (HeaderLocationButton.openSearch)
        main.getNavigator().openLocationSearch()
        runMainLooperUntil("search shown") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
        val search = main.childFragmentManager.findFragmentById(R.id.location_search_fragment)!!.requireView()
        search.findViewById<EditText>(R.id.editor).setText("par")
        AppStart.host.run(0.3)
        val list = search.findViewById<RecyclerView>(R.id.suggestion_list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<android.widget.TextView>(R.id.text).text == "Paris" }
        return activity to row
    }

    @Test
    fun headerTitleOpensSearchWhoseRowSelectsTheLocation() {
        val (activity, row) = searchParis()
        row.performClick()
        AppStart.host.run(0.5)
        assertEquals(paris, YoModel.locationManager.selectedId)
        val main = activity.fragment as app.main.MainFragment
        assertNull(main.childFragmentManager.findFragmentById(R.id.location_search_fragment))
    }

    @Test
    fun rowMenuRenameOpensTheLocationProperties() {
        val (activity, row) = searchParis()
        row.performLongClick()
        AppStart.host.run(0.2)
        val global = WindowManagerGlobal.getInstance()
        val menu = global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { MainMenu.views(it) }.filterIsInstance<ListView>().last()
        val titles = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
        assertEquals(listOf("Open", "Share weather", "Rename"), titles)
        menu.performItemClick(null, titles.indexOf("Rename"), 0)
        AppStart.host.run(0.2)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LocationPropertiesActivity::class.java.name, started.component?.className)
        assertEquals(paris, started.getStringExtra("locationId"))
    }
}
