package location

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import core.ContextHolder

/** The location permissions the app asks for to detect where the user is. */
object LocationPermissions {
    @JvmStatic
    fun getPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Either location permission is granted. */
    @JvmStatic
    fun isGranted(): Boolean {
        val context = ContextHolder.getContext()
        return getPermissions().any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
