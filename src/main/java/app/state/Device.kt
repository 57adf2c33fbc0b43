package app.state

import android.content.pm.PackageManager
import core.ContextHolder

/** What the device has. */
object Device {
    /** The device can find its position. */
    @JvmStatic
    fun supportsLocation(): Boolean =
        ContextHolder.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
}
