/*
 * Reads device state: whether the screen is interactive, and whether the build strings look like
 * an emulator or Robolectric.
 */
package platform

import android.content.Context
import android.os.Build
import android.os.PowerManager

object DeviceUtils {
    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        // Without a PowerManager, the screen counts as on.
        val manager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return manager.isInteractive
    }

    @JvmStatic
    fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") || "robolectric" == Build.FINGERPRINT
}
