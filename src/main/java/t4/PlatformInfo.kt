package t4

import device.DeviceProfile

/** The platform the app runs on. */
object PlatformInfo {
    /** A TV (leanback) device. */
    @JvmStatic
    val isTv: Boolean
        get() = DeviceProfile.isTv
}
