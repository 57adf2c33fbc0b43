/*
 * On API 29+, warns that wallpaper or widgets cannot show the current location while background
 * location permission is missing and geolocation is on. shouldShow gates on the permission, a
 * reminder flag, a two-day pause since the last display and an active wallpaper or widget. launch
 * builds the dialog, preferring widget wording over wallpaper wording, and stamps the time. The
 * dialog's one-shot finish event stores whether to remind again and finishes the guide unless it
 * was cancelled.
 */
package app.guide

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import config.AppConfig
import guide.Guide
import rs.lib.mp.event.EventListener
import time.TimeUtils
import yo.host.HostApp
import yo.host.BackgroundLocationDialog
import yo.lib.mp.model.options.GeneralOptions

class BackgroundLocationDisabledGuide(host: AndroidGuideController) : Guide(host) {
    companion object {
        fun shouldShow(activity: Activity?): Boolean {
            if (Build.VERSION.SDK_INT < 29) return false
            val permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION
            // activity must be non-null; the !! throws otherwise.
            val granted = ContextCompat.checkSelfPermission(activity!!, permission) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // Granting resets the pause, so if the permission is later revoked the warning can
                // show at once.
                GeneralOptions.backgroundLocationDisabledGuide.timestamp = 0L
                return false
            }
            val o = GeneralOptions
            if (!o.backgroundLocationDisabledGuide.toShow) return false
            val now = TimeUtils.getTime()
            val timestamp = o.backgroundLocationDisabledGuide.timestamp
            // The pause is twice the 24*3600*1000 window used by the migration guide; a zero
            // timestamp skips the wait.
            if (!TimeUtils.isZero(timestamp) && (now - timestamp < 2 * 24 * 3600 * 1000L)) return false
            val app = HostApp.getInstance()
            val hasWidgets = app.diagnostics.getFirstWidget() != null
            val hasWallpaper = app.isWallpaperActive()
            val isGeoLocationEnabled = app.getModel().getLocationManager().isGeoLocationEnabled
            // Geolocation must be on and at least one wallpaper or widget must be active.
            return isGeoLocationEnabled && (hasWallpaper || hasWidgets)
        }
    }
    private val dialogListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // isOk from the dialog becomes the reminder flag for the next shouldShow.
            GeneralOptions.backgroundLocationDisabledGuide.toShow = checkNotNull(dialog).isOk
            dialog = null
            if (!isCancelled) {
                finish()
            }
        }
    }
    private var dialog: BackgroundLocationDialog? = null

    override fun launch() {
        val main = (controller as AndroidGuideController).getMainFragment()
        val dialogManager = main.getDialogManager()
        val dialog = BackgroundLocationDialog(dialogManager, 2)
        val app = HostApp.getInstance()
        val hasWidgets = app.diagnostics.getFirstWidget() != null
        val hasWallpaper = app.isWallpaperActive()
        val text = when {
            hasWidgets -> AppConfig.translate("YoWindow widgets are not able to display your current location.")
            hasWallpaper -> AppConfig.translate("YoWindow Wallpaper is not able to display your current location.")
            else -> throw IllegalStateException("no wallpaper or widgets found")
        }
        dialog.setMessage(text)
        dialog.setCancelable(true)
        dialog.onFinish.once(dialogListener)
        val now = TimeUtils.getTime()
        // Stamped before showing, which starts the two-day pause even if the dialog is dismissed
        // right away.
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = now
        this.dialog = dialog
        dialog.show()
    }

    override fun onDispose() {
        super.onDispose()
        // On cancel the open dialog is dismissed; a finished dialog has already set the field to
        // null.
        if (isCancelled) {
            dialog?.dismiss()
            dialog = null
        }
    }
}
