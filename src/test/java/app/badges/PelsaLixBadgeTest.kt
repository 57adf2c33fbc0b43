package app.badges

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import guides.EasterEggGuide
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The egg hunt: its push message invites to it, and joining shows the egg badge on the HUD. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class PelsaLixBadgeTest {
    @After
    fun tearDown() {
        AppStart.reset()
        YoModel.pelsaLix.isEnabled = false
    }

    @Test
    fun eggHuntPushInvitesAndJoiningShowsTheEggBadge() {
        // the push notification's tap: the main screen with the message's origin and id
        val push = Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "easterPelsaLix")
        val main = AppStart.untilReady(AppStart.launchMain(push).setup().get())
        AppStart.host.run(0.5)
        assertTrue(main.win.getGuideController().getCurrentGuide() is EasterEggGuide)
        (MainMenu.dialogs().last() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.host.run(0.5)
        assertTrue(YoModel.pelsaLix.isEnabled)
        val stage = AppStart.host.stageTrees()
        assertTrue("no egg badge:\n$stage", stage.contains("BadgeContainer") && stage.contains("PelsaLixBadge"))
    }
}
