package device

import android.content.pm.PackageManager
import core.ContextHolder

/** Whether the device can find its place (has a location provider). */
class GeoLocationSupport {
    val isSupported: Boolean
        get() = ContextHolder.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    companion object {
        @JvmStatic
        val instance = GeoLocationSupport()
    }
}
