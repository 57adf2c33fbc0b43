package app.dialogs

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/** The full edition started beside the free one: the main screen asks to uninstall the free one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class EditionConflictDialogTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun bothEditionsInstalledAsksToUninstallTheFreeOne() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "yo.app.free" })
        val activity = AppStart.launchMain().setup().get()
        runMainLooperUntil("edition dialog") { AppStart.host.run(0.1); ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Uninstall \"YoWindow Free\"", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:yo.app.free", uninstall.dataString)
        assertTrue(activity.isFinishing)
    }
}
