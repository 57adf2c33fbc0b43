/*
 * Launches the main screen, opens the overflow menu through MainMenu and reads the item ids from
 * the shown list. Clicking rate must start a store intent for the app's own package and leave no
 * menu list shown, and a second open must show the list again.
 */
package app.main

import android.widget.ListView
import app.menu.OverflowMenuItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import yo.app.R
import yo.host.YoWindowApplication

/** The overflow menu's rows as the HUD's menu button shows them; Rate opens the store and closes the menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class OverflowMenuRowsTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun rowsOfTheFullEditionAndRateClosesTheMenu() {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        MainMenu.open(main)
        val list = MainMenu.shown(R.id.overflow_menu_list) as ListView
        val ids = (0 until list.count).map { (list.adapter.getItem(it) as OverflowMenuItem).id }
        // Only ids in the fixed set are compared, so other rows may appear without failing, but
        // buy_unlimited must be absent. Filtering keeps the order, so the rest must come in the
        // given sequence.
        assertEquals(listOf("weather", "location_search", "landscape", "rate", "settings", "help"),
            ids.filter { it in listOf("buy_unlimited", "weather", "location_search", "landscape", "rate", "settings", "help") })

        MainMenu.click(main, "rate")
        // The expected value is built from the activity's package name, so it follows whatever
        // package the test app runs as.
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.data.toString())
        // A null from shown is taken to mean the menu has closed.
        assertNull(MainMenu.shown(R.id.overflow_menu_list))
        // the next tap on the menu button opens it again
        MainMenu.open(main)
        assertNotNull(MainMenu.shown(R.id.overflow_menu_list))
    }
}
