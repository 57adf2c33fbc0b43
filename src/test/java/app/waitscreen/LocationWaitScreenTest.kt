package app.waitscreen

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainFragment
import app.tablet.AppPhoneScreen
import font.ColorFilter2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.activity.MainScreenHudTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.window.SelectLocationTask

/** Job 20: the location wait screen over the HUD while the location the user picked is being found. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class LocationWaitScreenTest {
    @After
    fun tearDown() = AppStart.reset()

    /** Paris picked in the location search: its selection runs under the wait screen, which goes away after. */
    @Test
    fun waitScreenShowsWhileThePickedLocationIsSelectedAndGoesAwayAfter() {
        MainScreenHudTest.addParis()
        val main: MainFragment = AppStart.untilReady(AppStart.launchMain().setup().get())
        val screen = main.win.uiController.stageController as AppPhoneScreen
        // the texts of the wait screen over the HUD while the selection was the screen's task
        val shown = java.util.Collections.synchronizedList(mutableListOf<List<String>?>())
        screen.taskHolder.onChange.add { old ->
            if (old is SelectLocationTask) shown.add(screen.children.filterIsInstance<LocationWaitScreen>().singleOrNull { it.isActive }
                ?.children?.filterIsInstance<ColorFilter2>()?.map { it.getText() })
        }
        // the user opens the search (a tap on the header's title), types "par" and picks Paris
        main.getNavigator().openLocationSearch()
        runMainLooperUntil("search shown") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
        val search = main.childFragmentManager.findFragmentById(R.id.location_search_fragment)!!.requireView()
        search.findViewById<EditText>(R.id.editor).setText("par")
        AppStart.host.run(0.3)
        val list = search.findViewById<RecyclerView>(R.id.suggestion_list)
        (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.text).text == "Paris" }.performClick()
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("Paris shown") { AppStart.host.run(0.2); location.id == "gn:2988507" }
        AppStart.host.run(0.5)
        assertEquals(1, shown.size)
        assertTrue("$shown", shown[0]!!.containsAll(listOf("Paris", "YoWindow Weather")))
        assertTrue(screen.children.none { it is LocationWaitScreen })
    }
}
