package app.main

import android.app.AlertDialog
import android.content.DialogInterface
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

/**
 * App update: the remote flag of a mandatory update starts an immediate in-app update at launch; the store offers
 * none (its stand-in), so the update dialog stays up and its button opens the store's page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class AppUpdateControllerTest {
    @After
    fun tearDown() {
        AppStart.reset()
        YoModel.remoteConfig.setValues(mapOf("mandatory_update" to "false"))
    }

    @Test
    fun mandatoryUpdateWithoutAnInAppUpdateShowsTheUpdateDialog() {
        YoModel.remoteConfig.setValues(mapOf("mandatory_update" to "true"))
        val activity = AppStart.launchMain().setup().get()
        AppStart.untilReady(activity)
        val dialog = MainMenu.dialogs().filterIsInstance<AlertDialog>().single()
        assertEquals("Download new version!", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }
}
