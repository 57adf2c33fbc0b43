/*
 * Tests, on the full app started with AppStart, that closing the phone's location search with the
 * system Back key or with the search's own arrow removes the search fragment and leaves the main
 * activity running. A local helper opens the search through the main fragment's navigator and
 * waits until its view exists, so both ways of closing start from a shown search. tearDown resets
 * AppStart after each test.
 */
package yo.location

import android.view.KeyEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** Back and the search's arrow close the phone's location search of a new user (no fixed home), and the app stays (a TV's: TvLocationSearchTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class BackClosesLocationSearchTest {
    @After
    fun tearDown() = AppStart.reset()

    /** The system's Back, as the phone's key reaches the activity. */
    private fun back(activity: MainActivity) {
        // A down and an up event together make one key press as the activity receives it.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Lets the app host run for 0.3 so the close and its transition finish before asserts.
        AppStart.host.run(0.3)
    }

    @Test
    fun backAndTheArrowCloseTheSearchOfANewUser() {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        // Opens the search and waits, running the host each round, until the fragment has its
        // view; that view is returned.
        fun open(): View {
            main.getNavigator().openLocationSearch()
            runMainLooperUntil("search shown") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
            return main.childFragmentManager.findFragmentById(R.id.location_search_fragment)!!.requireView()
        }
        open()
        back(activity)
        assertNull(main.childFragmentManager.findFragmentById(R.id.location_search_fragment))
        open().findViewById<View>(R.id.back_button).performClick()
        AppStart.host.run(0.3)
        assertNull(main.childFragmentManager.findFragmentById(R.id.location_search_fragment))
        // Closing the search must not finish the activity as well.
        assertFalse(activity.isFinishing)
    }
}
