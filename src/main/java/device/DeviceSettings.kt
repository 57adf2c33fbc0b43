package device

import core.ContextHolder

/** Facts of the installed app and device that the host reads at start. */
object DeviceSettings {
    /** Screen on/off broadcasts are listened to (the screen signals of the host). */
    @JvmStatic
    var isScreenReceiverEnabled = true

    /** The installed version code, -1 when the package manager can't tell. */
    @JvmStatic
    fun getVersionCode(): Long {
        return try {
            val context = ContextHolder.getContext()
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        } catch (e: Exception) {
            -1L
        }
    }
}
