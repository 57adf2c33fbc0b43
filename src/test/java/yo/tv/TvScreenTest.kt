package yo.tv

import android.view.KeyEvent
import android.widget.EditText
import android.widget.ListView
import app.search.TvLocationSearchFragment
import app.tablet.LocationInfoButton
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import app.tablet.LandscapeButton
import scene.RsButton
import start.ProgramStart
import timebar.TimeBar
import ui.SimpleMenuItem
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.AboutActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

/** The TV's main screen: the remote's DPAD moves the focus over the time and the TV buttons, OK on Reload reloads and on Landscape opens the organizer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative"], qualifiers = "television-notouch-dpad")
class TvScreenTest {
    @After
    fun tearDown() {
        AppStart.reset()
        YoModel.locationManager.selectLocation(LocationManager.HOME_ID)
        LocationInfoCollection.clear()
        MpOptionsDatabaseAccess.close()
        DebugOptions.isDebugMode = false
    }

    private lateinit var activity: yo.activity.MainActivity
    private lateinit var main: MainFragment

    private fun launch() {
        GeneralOptions.setTutorialComplete(true)
        activity = AppStart.launchMain().setup().get()
        // the host's fragment comes once the app has started (a busy machine's loop may take longer)
        runMainLooperUntil("TV screen created") { activity.fragment != null }
        val tv = activity.fragment as TvFragment
        runMainLooperUntil("TV main screen ready") { AppStart.host.run(0.2); (tv.childFragmentManager.fragments.firstOrNull() as? MainFragment)?.isAppReady() == true }
        main = tv.getRootFragment()
    }

    /** The remote's key, as Android delivers it to the activity's window; true when handled. */
    private fun press(code: Int): Boolean {
        val down = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        AppStart.host.run(0.3)
        return down
    }

    private fun focused() = main.win.glView.getStage().cleaner.navigator.getFocused()

    /** DPAD reaches the location button, OK opens the search; each place picked shows its name there, and the remote goes on moving the time. */
    @Test
    fun dpadOpensTheLocationSearchAndTheButtonShowsEachPlacePicked() {
        launch()
        // the time bar, the status, then the location button beside it
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT).forEach { press(it) }
        for (place in listOf("Paris", "Quito")) {
            val button = focused() as LocationInfoButton
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            runMainLooperUntil("search shown") { AppStart.host.run(0.1); activity.supportFragmentManager.findFragmentById(R.id.search_fragment)?.view != null }
            val search = activity.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvLocationSearchFragment
            search.requireView().findViewById<EditText>(androidx.leanback.R.id.lb_search_text_editor).setText(place)
            val list = search.rowsSupportFragment.verticalGridView
            runMainLooperUntil("$place listed") { AppStart.host.run(0.1); list.childCount > 0 }
            list.getChildAt(0).performClick()
            runMainLooperUntil("search closed") { AppStart.host.run(0.1); activity.supportFragmentManager.findFragmentById(R.id.search_fragment) == null }
            runMainLooperUntil("$place on the button") { AppStart.host.run(0.1); button.labelValue == place }
            assertTrue(main.win.getRoot().getSurface().hasFocus())
        }
        // up to the time bar: right moves the time on
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue("focused: ${focused()}", focused() is TimeBar)
        val moment = main.win.getModel().getMomentModel().moment
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertFalse(moment.isLive())
    }

    /** From the focus shown, DPAD down to the Landscape button, OK opens the organizer (or [open] does), DPAD to its row [name]; the organizer's list is returned. */
    private fun organizerAt(name: String, open: () -> Unit = {
        var steps = 0
        while (focused() !is LandscapeButton && steps++ < 8) press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue("focused: ${focused()}", focused() is LandscapeButton)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }): ListView {
        open()
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        runMainLooperUntil("organizer shown with the focus") { AppStart.host.run(0.2); organizer.isVisible && list.hasFocus() }
        var steps = 0
        while (list.adapter.getItem(list.selectedItemPosition) != name && steps++ < 20) press(KeyEvent.KEYCODE_DPAD_DOWN)
        return list
    }

    /** OK on the organizer's row [name] previews it: the stage shows [view]. */
    private fun preview(name: String, view: String, open: (() -> Unit)? = null) {
        if (open == null) organizerAt(name) else organizerAt(name, open)
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER))
        runMainLooperUntil("$name previewed") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains(view) }
    }

    /** The organizer takes the remote's focus; DPAD to Town and OK previews it, OK on Select keeps it for the place. */
    @Test
    fun organizerWorksWithTheRemoteAndItsPickIsKept() {
        launch()
        preview("Town", "TownLandscape")
        assertTrue(main.win.getRoot().getSurface().hasFocus())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        runMainLooperUntil("Town kept") { AppStart.host.run(0.2); YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == "com.yowindow.town" }
    }

    /** The debug menu's "Old landscape organizer" (debug turned on in About): Town picked there is previewed, and OK on Select keeps it. */
    @Test
    fun debugMenusOldLandscapeOrganizerPickIsKept() {
        launch()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.JavaApi(about).enableDebug()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        preview("Town", "TownLandscape") {
            MainMenu.click(main, "debug")
            val menu = MainMenu.dialogs().last()
            val list = menu.findViewById<ListView>(R.id.list)
            val row = (0 until list.count).first { (list.adapter.getItem(it) as SimpleMenuItem).id == "oldLandscapeOrganizer" }
            list.performItemClick(list.adapter.getView(row, null, list), row, 0)
            // the menu stays open over the organizer: Back closes it
            menu.cancel()
            AppStart.host.run(0.5)
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        runMainLooperUntil("Town kept") { AppStart.host.run(0.2); YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == "com.yowindow.town" }
    }

    /** Back in the organizer, its row Town picked, goes to the main screen, which closes the organizer; the app stays. */
    @Test
    fun backClosesTheOrganizerAndTheAppStays() {
        launch()
        val list = organizerAt("Town")
        press(KeyEvent.KEYCODE_BACK)
        runMainLooperUntil("organizer closed") { AppStart.host.run(0.2); !list.isShown }
        assertFalse(activity.isFinishing)
    }

    /** After Select, and after Cancel, the remote's focus is back on the Landscape button and DPAD moves it on. */
    @Test
    fun selectAndCancelGiveTheRemoteItsFocusBack() {
        launch()
        preview("Town", "TownLandscape")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        runMainLooperUntil("Town kept") { AppStart.host.run(0.2); YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == "com.yowindow.town" }
        assertTrue("focused: ${focused()}", focused() is LandscapeButton)
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_UP) }
        assertTrue("focused: ${focused()}", focused() is TimeBar)
        preview("Americana", "AmericanaLandscape")
        listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER).forEach { press(it) }
        runMainLooperUntil("Town back") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("TownLandscape") }
        assertTrue("focused: ${focused()}", focused() is LandscapeButton)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue("focused: ${focused()}", focused() is RsButton && focused() !is LandscapeButton)
    }

    @Test
    fun dpadMovesTheFocusAndTheTimeReloadReloadsAndLandscapeOpensTheOrganizer() {
        GeneralOptions.setTutorialComplete(true)
        val activity = AppStart.launchMain().setup().get()
        // the host's fragment comes once the app has started (a busy machine's loop may take longer)
        runMainLooperUntil("TV screen created") { activity.fragment != null }
        val tv = activity.fragment as TvFragment
        runMainLooperUntil("TV main screen ready") { AppStart.host.run(0.2); (tv.childFragmentManager.fragments.firstOrNull() as? MainFragment)?.isAppReady() == true }
        val main = tv.getRootFragment()
        val navigator = main.win.glView.getStage().cleaner.navigator
        // the remote's keys come to the activity's window, as Android delivers them
        fun press(code: Int) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            AppStart.host.run(0.3)
        }
        // the time bar takes the focus first: right moves the time on
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue("focused: ${navigator.getFocused()}", navigator.getFocused() is TimeBar)
        val moment = main.win.getModel().getMomentModel().moment
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertFalse(moment.isLive())
        // down over the status to the TV buttons' row, then right to Reload
        val focused = (1..3).map { press(KeyEvent.KEYCODE_DPAD_DOWN); navigator.getFocused() }
        assertTrue("focused: $focused", focused.last() is LandscapeButton)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val reload = navigator.getFocused()
        assertTrue("focused: $reload", reload is RsButton && reload !is LandscapeButton)
        // OK on Reload: the weather of the location shown is dropped and loaded again
        val weather = main.win.getModel().getLocation().weather
        var loads = 0
        weather.current.onChange.add { loads++ }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        runMainLooperUntil("weather reloaded") { AppStart.host.run(0.2); loads > 0 }
        // back left to the Landscape button: OK opens the landscape organizer
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue("focused: ${navigator.getFocused()}", navigator.getFocused() is LandscapeButton)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        runMainLooperUntil("organizer shown") { AppStart.host.run(0.2); main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true }
    }
}
