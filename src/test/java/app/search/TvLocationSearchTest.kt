package app.search

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.tv.TvFragment

/** On a TV the location search is leanback's; a place found there by name is loaded and selected, with no error, and Back closes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class], qualifiers = "television")
class TvLocationSearchTest {
    @After
    fun tearDown() {
        AppStart.reset()
        YoModel.locationManager.selectLocation(LocationManager.HOME_ID)
        LocationInfoCollection.clear()
        MpOptionsDatabaseAccess.close()
    }

    /** A TV's main screen with its location search open, as the header's location title asks (HeaderLocationButton.openSearch). */
    private fun openSearch(): MainActivity {
        val activity = AppStart.launchMain().setup().get()
        runMainLooperUntil("main screen shown") { activity.fragment != null }
        val tv = activity.fragment as TvFragment
        runMainLooperUntil("main screen ready") { AppStart.host.run(0.2); tv.view != null && tv.getRootFragment().isAppReady() }
        tv.getRootFragment().getNavigator().openLocationSearch()
        runMainLooperUntil("search shown") { AppStart.host.run(0.1); activity.supportFragmentManager.findFragmentById(R.id.search_fragment)?.view != null }
        return activity
    }

    @Test
    fun searchOnTvListsTheQueryAndSelectsTheChosenPlace() {
        val activity = openSearch()
        val tv = activity.fragment as TvFragment
        val search = activity.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvLocationSearchFragment
        search.requireView().findViewById<EditText>(androidx.leanback.R.id.lb_search_text_editor).setText("Paris")
        val list = search.rowsSupportFragment.verticalGridView
        runMainLooperUntil("Paris listed") { AppStart.host.run(0.1); list.childCount > 0 }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.location_label).text == "Paris, South" }
        // what goes wrong on the main thread (e.g. the weather downloaded handed to the wrong thread) is caught here
        val errors = mutableListOf<Throwable>()
        val mainThread = Thread.currentThread()
        val handler = mainThread.uncaughtExceptionHandler
        mainThread.setUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            row.performClick()
            // a place new to the app: its info is loaded, then it is selected, and its weather is shown
            runMainLooperUntil("Paris selected") { AppStart.host.run(0.1); LocationInfoCollection.getOrNull(YoModel.locationManager.selectedId)?.name == "Paris" }
            runMainLooperUntil("search closed") { activity.supportFragmentManager.findFragmentById(R.id.search_fragment) == null }
            val location = tv.getRootFragment().win.getModel().getLocation()
            runMainLooperUntil("Paris' weather") { AppStart.host.run(0.1); location.weather.current.record?.isWeatherLoaded == true }
            AppStart.host.run(1.0)
        } finally {
            mainThread.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    /** The remote's Back closes the search, and the app stays. */
    @Test
    fun backClosesTheSearch() {
        val activity = openSearch()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        AppStart.host.run(0.3)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.search_fragment))
        assertFalse(activity.isFinishing)
    }

    /** Picks the row [label] of the places found for [query] in the search open on [activity]; returns the place's id once selected and the search closed. */
    private fun pick(activity: MainActivity, query: String, label: String): String {
        val search = activity.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvLocationSearchFragment
        search.requireView().findViewById<EditText>(androidx.leanback.R.id.lb_search_text_editor).setText(query)
        val list = search.rowsSupportFragment.verticalGridView
        runMainLooperUntil("$query listed") { AppStart.host.run(0.1); (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.location_label).text == label } }
        (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.location_label).text == label }.performClick()
        runMainLooperUntil("$query selected") { AppStart.host.run(0.1); LocationInfoCollection.getOrNull(YoModel.locationManager.selectedId)?.name == query }
        runMainLooperUntil("search closed") { activity.supportFragmentManager.findFragmentById(R.id.search_fragment) == null }
        return YoModel.locationManager.selectedId
    }

    /** The places picked on a TV are in Back's history, as the phone's: Back walks Dakar, Oslo, home, then exits. */
    @Test
    fun backWalksThePlacesPickedThenExits() {
        val activity = openSearch()
        val home = YoModel.locationManager.selectedId
        val oslo = pick(activity, "Oslo", "Oslo, North")
        (activity.fragment as TvFragment).getRootFragment().getNavigator().openLocationSearch()
        runMainLooperUntil("search shown again") { AppStart.host.run(0.1); activity.supportFragmentManager.findFragmentById(R.id.search_fragment)?.view != null }
        pick(activity, "Dakar", "Dakar, North")
        for (expected in listOf(oslo, home)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            AppStart.host.run(0.3)
            assertEquals(expected, YoModel.locationManager.selectedId)
            assertFalse(activity.isFinishing)
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        AppStart.host.run(0.3)
        assertTrue(activity.isFinishing)
    }
}
