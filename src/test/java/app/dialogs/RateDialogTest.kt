/*
 * Launches the main screen with the five_star_trick remote value on and clicks the menu's rate
 * row. It then reads the activity Robolectric records as started next, expecting a market view
 * intent for the app's own package.
 */
package app.dialogs

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/** Rate the app: the menu's rate row, through the star dialog's edition check, opens the store's page of the app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class RateDialogTest {
    @After
    fun tearDown() {
        AppStart.reset()
        // Turns the remote value back off so later tests start from the default.
        YoModel.remoteConfig.setValues(mapOf("five_star_trick" to "false"))
    }

    @Test
    fun rateRowOfTheUnlimitedEditionOpensTheStorePage() {
        YoModel.remoteConfig.setValues(mapOf("five_star_trick" to "true"))
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        MainMenu.click(main, "rate")
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${activity.packageName}", store.dataString)
        // The click also stamps a positive time in rateClickedGmt.
        assertTrue(GeneralOptions.rateClickedGmt > 0L)
    }
}
