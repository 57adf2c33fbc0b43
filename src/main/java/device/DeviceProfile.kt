package device

import core.ContextHolder

/**
 * Facts about the device and the installed program.
 */
object DeviceProfile {
    /**
     * The program's version name from its package info; empty when the package declares none.
     */
    @JvmStatic
    fun getVersionName(): String {
        val context = ContextHolder.getContext()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
