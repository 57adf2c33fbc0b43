/*
 * Answers questions about the device and system for the app: whether notifications and a given
 * channel are on, whether the device is a TV or driven by keys, and whether a package is
 * installed. It also builds the location settings intent and splits URL queries. The helpers keep
 * no state and do not depend on each other, so they can be called in any order. Each takes the
 * caller's Context, except isKeyNavigation, which reads it from ContextHolder.
 */
package rsandroid

import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import core.ContextHolder

object RsAndroidUtil {
    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    @JvmStatic
    fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean {
        // Before API 26 there are no notification channels, so every channel counts as enabled.
        if (Build.VERSION.SDK_INT < 26) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel that was never created counts as disabled.
        val channel = manager.getNotificationChannel(channelId) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** The system screen where location services are switched on. */
    @JvmStatic
    fun createLocationSettingsIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // When no activity handles the location settings action, this falls back to the app's own
        // details screen.
        if (intent.resolveActivity(context.packageManager) != null) return intent
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
    }

    /** The device is driven by keys (a TV remote or a keyboard) rather than by touch. */
    @JvmStatic
    fun isKeyNavigation(): Boolean {
        val config = ContextHolder.getContext().resources.configuration
        return config.navigation == Configuration.NAVIGATION_DPAD || config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun isTv(context: Context): Boolean {
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** The parameters of a URL query ("a=1&b=2"), decoded. */
    @JvmStatic
    fun parseQuery(query: String?): Map<String, String> {
        val map = HashMap<String, String>()
        if (query.isNullOrEmpty()) return map
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            // Only the first '=' splits a pair: "a=1=2&b" gives a→"1=2" and b→"", and a repeated
            // key keeps its last value.
            val i = pair.indexOf('=')
            val key = if (i == -1) pair else pair.substring(0, i)
            val value = if (i == -1) "" else pair.substring(i + 1)
            map[Uri.decode(key)] = Uri.decode(value)
        }
        return map
    }
}
