package build

import android.content.pm.PackageManager
import android.os.Build
import core.ContextHolder

/** The installed app's version. */
class AppVersion {
    companion object {
        /** The version code of the installed package; -1 when it can't be read. */
        fun getVersionCode(): Long {
            val context = ContextHolder.getContext()
            return try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                -1L
            }
        }
    }
}
