/*
 * Launches the main screen and waits until it is ready, reads the shown location's formatted title
 * from the window's model, opens the overflow menu and checks that the row with id weather carries
 * that title as its summary.
 */
package app.main

import android.widget.ListView
import app.menu.OverflowMenuItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import yo.app.R
import yo.host.YoWindowApplication

/** Once the app is ready the main screen holds the shown location's info: the menu's Weather row names the place. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class MainLocationJobTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun menuWeatherRowNamesTheShownLocation() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        // The title is read from the model before the menu opens, so the row is compared with the
        // model's own formatting and not with a fixed string.
        val title = main.win.getModel().getLocation().requireInfo().formatTitle()
        MainMenu.open(main)
        val list = MainMenu.shown(R.id.overflow_menu_list) as ListView
        // single fails the test if no row, or more than one row, has the id weather.
        val weather = (0 until list.count).map { list.adapter.getItem(it) as OverflowMenuItem }.single { it.id == "weather" }
        assertEquals(title, weather.summary)
    }
}
