package util

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** The app is installed on external storage (an SD card). */
    @JvmStatic
    fun isInstalledOnExternalStorage(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0

    /** Notifications may be posted: always before Android 13, then with POST_NOTIFICATIONS. */
    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
}
