package utils

import android.content.pm.PackageManager

object PermissionUtil {
    @JvmStatic
    fun allGranted(grantResults: IntArray): Boolean = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
