package util

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Facts of the Android device and install. */
object AndroidUtil {
    /** A TV: the UI mode is television or the device has the leanback feature. */
    @JvmStatic
    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** The app is installed on external storage (an SD card). */
    @JvmStatic
    fun isSd(activity: Activity): Boolean =
        (activity.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
}
