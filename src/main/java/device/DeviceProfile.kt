package device

import android.content.res.Configuration
import android.content.res.Resources
import core.ContextHolder

/**
 * What the program needs to know of the device: its kind (phone, tablet, desktop) and its screen,
 * read from the Android resources.
 */
object DeviceProfile {
    /** Facts of the device that debug tools check. */
    class DeviceInfo {
        /** The memory monitor reads android.os.Debug, which every Android device has. */
        fun isNanoMonitorSupported(): Boolean = true
    }

    @JvmField
    val deviceInfo = DeviceInfo()

    private val resources: Resources
        get() = ContextHolder.getContext().resources

    /** Screens of 600dp and more on the shorter side are tablets. */
    @JvmStatic
    val isTablet: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600 && !isDesktop

    @JvmStatic
    val isDesktop: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK

    @JvmStatic
    val isPhone: Boolean
        get() = !isTablet && !isDesktop

    /** The screen height in pixels. */
    @JvmStatic
    val height: Int
        get() = resources.displayMetrics.heightPixels

    /**
     * The program's version name from its package info; empty when the package declares none.
     */
    @JvmStatic
    fun getVersionName(): String {
        val context = ContextHolder.getContext()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /** The program's version, as its version name. */
    @JvmStatic
    fun getVersion(): String = getVersionName()
}
