package platform

import android.os.Build
import device.DeviceProfile

/** A one-line summary of the device and system, for the log. */
object SystemInfo {
    @JvmStatic
    fun getSummary(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})" +
            ", density=${DeviceProfile.getDensity()}, tablet=${DeviceProfile.isTablet}"
}
