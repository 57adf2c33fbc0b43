/*
 * Tests the location search inside the running app: a query that finds nothing, a query that finds
 * and opens Tokyo, closing the search after the activity went to the background, and the long-tap
 * menu of a row with its wallpaper and rename items. Helpers open the search through the main
 * fragment's navigator when it is not already shown, type a query, read the RecyclerView's rows by
 * their info text and find the menu's ListView among the window roots. Steps run the app host
 * between checks so the search's work and transitions make progress; tearDown resets AppStart.
 */
package yo.location.ui.mp.search

import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Point2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.location.ui.mp.properties.LocationPropertiesActivity

/** The location search opened from the header's title, and its rows' menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class LocationSearchTest {
    @After
    fun tearDown() = AppStart.reset()

    /** Opens the search as the header's location title does (HeaderLocationButton.openSearch) and types [query]. */
    private fun search(main: MainFragment, query: String): View {
        // Opens the search only when no search view exists, so calling again reuses the open
        // search and just types a new query.
        if (main.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view == null) main.getNavigator().openLocationSearch()
        runMainLooperUntil("search shown") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
        val search = main.childFragmentManager.findFragmentById(R.id.location_search_fragment)!!.requireView()
        search.findViewById<EditText>(R.id.editor).setText(query)
        return search
    }

    private fun rows(search: View): List<View> {
        val list = search.findViewById<RecyclerView>(R.id.suggestion_list)
        // Only rows the RecyclerView has attached as children, i.e. those laid out on screen.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View) = row.findViewById<TextView>(R.id.info).text.toString()

    /** Finds Tokyo by name and opens its northern one: a place new to the app, loaded, then shown. */
    private fun openTokyo(main: MainFragment) {
        val search = search(main, "Tokyo")
        runMainLooperUntil("places found") { AppStart.host.run(0.1); search.findViewById<View>(R.id.suggestions_section).visibility == View.VISIBLE }
        // The server offers two Tokyos, in this order; the first row is opened.
        assertEquals(listOf("Tokyo North", "Tokyo South"), rows(search).map { text(it) })
        rows(search)[0].performClick()
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("Tokyo shown") { AppStart.host.run(0.2); location.getInfo()?.name == "Tokyo" }
        // Opening a place also makes it the selected location.
        assertEquals(location.id, YoModel.locationManager.selectedId)
        assertNull(main.childFragmentManager.findFragmentById(R.id.location_search_fragment))
    }

    @Test
    fun searchFindsPlacesByNameOrNoneAndOpensTheChosenOne() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val search = search(main, "Xqzt")
        // Progress shows right after typing, before any result has arrived.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.progress_section).visibility)
        runMainLooperUntil("nothing found") { AppStart.host.run(0.1); search.findViewById<View>(R.id.no_results_section).visibility == View.VISIBLE }
        openTokyo(main)
    }

    /** The search opened before a trip to the background counts once: closed after it, the landscape plays again. */
    @Test
    fun searchClosedAfterATripToTheBackgroundLeavesTheMainScreenPlaying() {
        val controller = AppStart.launchMain().setup()
        val main = AppStart.untilReady(controller.get())
        search(main, "")
        val fragment = main.childFragmentManager.findFragmentById(R.id.location_search_fragment)!!
        // A trip to the background and back with the search left open.
        controller.pause().stop().start().resume()
        controller.get().onBackPressed()
        runMainLooperUntil("search closed") { AppStart.host.run(0.1); fragment.view == null }
        AppStart.host.run(0.5)
        // After closing, the main screen holds no native window and is not paused.
        assertEquals(0, main.win.getNativeWindowCounter())
        assertFalse(main.win.glView.getContent().getPauseCounter().isPaused())
    }

    @Test
    fun rowMenuOffersWallpaperAndRename() {
        val controller = AppStart.launchMain().setup()
        val activity = controller.get()
        val main = AppStart.untilReady(activity)
        openTokyo(main)
        // the known places are listed with no query; a long tap opens the row's menu
        fun menu(name: String = "Tokyo North"): Pair<ListView, List<String>> {
            val search = search(main, "")
            runMainLooperUntil("$name listed") { AppStart.host.run(0.1); rows(search).any { text(it) == name } }
            rows(search).single { text(it) == name }.performLongClick()
            AppStart.host.run(0.2)
            val global = WindowManagerGlobal.getInstance()
            val menu = global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { MainMenu.views(it) }.filterIsInstance<ListView>().last()
            return menu to (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
        }
        // a known place's row shows its current weather (WeatherLoadController), as its place shows it
        val search = search(main, "")
        // A row's weather text, or null while its title view is not visible.
        fun weather(row: View) = row.findViewById<TextView>(R.id.title).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        runMainLooperUntil("Tokyo's weather") { AppStart.host.run(0.1); rows(search).any { text(it) == "Tokyo North" && weather(it)?.contains("°") == true } }
        val (list, titles) = menu()
        assertEquals(listOf("Open", "Share weather", "Make wallpaper", "Rename"), titles)
        list.performItemClick(null, titles.indexOf("Make wallpaper"), 0)
        AppStart.host.run(0.2)
        val wallpaper = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", wallpaper.action)
        // the chooser covers the main screen; cancelled, the main screen's header opens the search again
        controller.pause().stop().restart()
        shadowOf(activity).receiveResult(wallpaper, android.app.Activity.RESULT_CANCELED, null)
        controller.resume()
        activity.onBackPressedDispatcher.onBackPressed()
        runMainLooperUntil("search closed") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.location_search_fragment) == null }
        val header = main.win.glView.getStage().getChildByNameOrNull("location-button", true) as app.header.HeaderLocationButton
        // Taps the centre of the header's location button, turned to global coordinates.
        MainMenu.touch(main, header.localToGlobal(Point2(header.width / 2, header.height / 2)))
        runMainLooperUntil("search opened by the header") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
        // Indices come from the first menu's titles; the menu is reopened after the search was
        // closed.
        menu().first.performItemClick(null, titles.indexOf("Rename"), 0)
        AppStart.host.run(0.2)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LocationPropertiesActivity::class.java.name, started.component?.className)
        // The renamed place's id is found by its name, since Tokyo's id is not fixed in the test.
        assertEquals(LocationInfoCollection.getMap().values.single { it.name == "Tokyo" }.id, started.getStringExtra("locationId"))
        // renamed there: back on the search, the row shows the new name
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started).setup().get()
        properties.findViewById<EditText>(R.id.name).setText("Shibuya")
        properties.findViewById<View>(R.id.rename_button).performClick()
        properties.onBackPressedDispatcher.onBackPressed()
        shadowOf(activity).receiveResult(started, shadowOf(properties).resultCode, shadowOf(properties).resultIntent)
        val back = main.childFragmentManager.findFragmentById(R.id.location_search_fragment)!!.requireView()
        // The row text follows the rename: "Shibuya" with the row's "North" part.
        runMainLooperUntil("new name listed") { AppStart.host.run(0.1); rows(back).any { text(it) == "Shibuya North" } }
        // the home's Rename opens the home's properties (with its current-location switch), offering no Make Home
        menu("Oxford").first.performItemClick(null, titles.indexOf("Rename"), 0)
        AppStart.host.run(0.2)
        val home = shadowOf(activity).nextStartedActivity
        assertTrue(home.getBooleanExtra("home", false))
        // The home's properties hide Make Home.
        assertEquals(View.GONE, Robolectric.buildActivity(LocationPropertiesActivity::class.java, home).setup().get().findViewById<View>(R.id.make_home_button).visibility)
    }
}
