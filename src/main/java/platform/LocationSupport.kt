package platform

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import location.LocationPermissions
import yo.lib.mp.model.YoModel

/** Whether the app can detect the device's location. */
object LocationSupport {
    /** The user keeps the location detected and the device's location services are on. */
    @JvmStatic
    fun isAutodetectOn(context: Context): Boolean {
        if (!YoModel.locationManager.isGeoLocationEnabled()) return false
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /** The location permission is not granted yet, so a prompt can still be shown. */
    @JvmStatic
    val canAskPermission: Boolean
        get() = !LocationPermissions.isGranted()
}
