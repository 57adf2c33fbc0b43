/*
 * Launches the main screen until it is ready, then switches the license to limited. It back-dates
 * the station's trial start and selects that landscape. The looper is polled, with the host
 * advanced 0.2 s per round, until a dialog is showing. The test then checks the dialog's title,
 * the visible trial box and the days-left text. tearDown makes the license unlimited again before
 * resetting AppStart.
 */
package app.guide

import android.view.View
import android.widget.TextView
import core.Clock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** A trial landscape shown on the main screen to a free user runs its trial check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class LandscapeTrialTaskTest {
    @After
    fun tearDown() {
        YoModel.licenseManager.isUnlimited = true
        AppStart.reset()
    }

    /** The station's 7-day trial started 3 days ago: selecting it offers Full Version with 4 days left to try. */
    @Test
    fun stationOnTrialOffersFullVersionWithTheDaysLeft() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        // The license becomes limited only after startup, so the launch itself runs with an
        // unlimited license.
        YoModel.licenseManager.isUnlimited = false
        val station = LandscapeInfoCollection.get("com.yowindow.station")
        // Three days is 259,200,000 ms. One extra minute is subtracted, so the elapsed time is
        // just over three days. That leaves 4 whole days, which both the notice and
        // trialDaysCounter are expected to show.
        station.trialTimestamp = Clock.now() - 3 * 24 * 60 * 60 * 1000L - 60_000L
        main.win.selectLandscape("com.yowindow.station", true)
        runMainLooperUntil("trial dialog") { AppStart.host.run(0.2); ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Station", dialog.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.trial_box).visibility)
        assertEquals("Days left: 4", dialog.findViewById<TextView>(R.id.trial_days_left_notice).text.toString())
        assertEquals(4, station.trialDaysCounter)
    }
}
