/*
 * Launches the main screen up to ten times, dismissing any shown dialog and closing everything
 * after each launch, until the current guide is a NotificationGuide. The test then presses that
 * dialog's positive button. It answers the recorded permission request with a denial through
 * onRequestPermissionsResult and expects the newest dialog's message to say notifications are not
 * allowed. NoLiveWallpaper is listed among the shadows in @Config, so getWallpaperInfo returns
 * null throughout these launches.
 */
package app.guide

import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import start.ProgramStart
import testing.AppStart
import yo.activity.MainActivity
import yo.host.YoWindowApplication

/** The notification permission: once the launch guides are done, a launch explains and asks; a denial offers the system settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, NotificationGuideTest.NoLiveWallpaper::class])
class NotificationGuideTest {
    /** No live wallpaper set: Robolectric's own wallpaper manager shadow needs an SDK 36 class (WallpaperDescription). */
    @Implements(WallpaperManager::class)
    class NoLiveWallpaper {
        /**
         * Replaces WallpaperManager.getWallpaperInfo for every test in this class.
         */
        @Implementation
        fun getWallpaperInfo(): WallpaperInfo? = null
    }

    @After
    fun tearDown() = AppStart.reset()

    /**
     * Returns the latest dialog that is still showing, or null. The shown-dialogs list can also
     * hold dialogs that were already dismissed, so isShowing filters them out.
     */
    private fun shown(): android.app.Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    @Test
    fun deniedPermissionOffersTheSystemSettings() {
        var activity: MainActivity? = null
        // Ten launches is the limit. If none of them reaches the guide, activity stays null and
        // checkNotNull fails with the message below.
        for (launch in 1..10) {
            val a = AppStart.launchMain().setup().get()
            val main = AppStart.untilReady(a)
            AppStart.host.run(0.5)
            if (main.win.getGuideController().getCurrentGuide() is NotificationGuide) { activity = a; break }
            shown()?.dismiss()
            AppStart.closeAll()
        }
        val a = checkNotNull(activity) { "no launch showed the notification guide" }
        (shown() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.host.run(0.2)
        // The activity's shadow keeps the request code and permissions from the request that the
        // positive button started. Passing them back with PERMISSION_DENIED plays the part of a
        // user who declines.
        val request = checkNotNull(shadowOf(a).lastRequestedPermission)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppStart.host.run(0.2)
        val text = shown()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(text, text.contains("not allowed to post notifications"))
    }
}
