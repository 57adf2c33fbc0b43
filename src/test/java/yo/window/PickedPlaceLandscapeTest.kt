/*
 * Drives the main screen through its location search twice: Tokyo is picked and given the station
 * landscape by hand, then Oxford is picked and must show the village instead. Every wait pumps the
 * main looper and advances AppStart.host by 0.1 or 0.2 on each pass, so the host's work moves on
 * while the condition is polled.
 */
package yo.window

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication

/** A place opened from the location search shows its own landscape once its selection has finished. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class PickedPlaceLandscapeTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun oxfordOpenedFromTheSearchShowsTheVillageAfterTokyosStation() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val location = main.win.getModel().getLocation()
        fun landscapeId() = main.win.glView.getContent().getLandscapeHost().getLandscape().id
        /** Opens the search, types [query] and clicks the row [row]; waits until [name] is shown. */
        fun open(query: String, row: String, name: String) {
            main.getNavigator().openLocationSearch()
            // The fragment can exist before its view does, so the wait is on the view; the !! on
            // the next line relies on that.
            runMainLooperUntil("search shown") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
            val search = main.childFragmentManager.findFragmentById(R.id.location_search_fragment)!!.requireView()
            search.findViewById<EditText>(R.id.editor).setText(query)
            val list = search.findViewById<RecyclerView>(R.id.suggestion_list)
            // Only rows already laid out as children of the list are searched, matched on their
            // info text.
            fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.info).text.toString() == row }
            runMainLooperUntil("$row listed") { AppStart.host.run(0.1); rows().isNotEmpty() }
            // single() throws if no row, or more than one row, carries that text.
            rows().single().performClick()
            // The wait also needs the window to stop being busy, not only the new name, so the
            // selection has finished before the next step acts on it.
            runMainLooperUntil("$name shown") { AppStart.host.run(0.2); location.getInfo()?.name == name && !main.win.isBusy() }
        }
        open("Tokyo", "Tokyo North", "Tokyo")
        // the organizer's pick for the place shown
        main.win.selectLandscape("com.yowindow.station", true)
        runMainLooperUntil("Tokyo with the station") { AppStart.host.run(0.2); landscapeId() == "com.yowindow.station" }
        // With an empty query, the Oxford row must already be among the suggestions shown.
        open("", "Oxford", "Oxford")
        runMainLooperUntil("Oxford with the village") { AppStart.host.run(0.2); landscapeId() == "com.yowindow.village" }
    }
}
