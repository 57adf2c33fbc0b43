/*
 * Reads the device position from Android's LocationManager for one named provider: available only
 * while that provider is enabled, with its last known fix returned as latitude and longitude. Each
 * call looks the manager up again, and a missing manager or rejected provider gives no result.
 */
package geo

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager

/** The position from the system's location providers (last known fix of [provider]). */
class AndroidGeoLocationService(private val context: Context, override val id: String, private val provider: String) :
    GeoLocationService {
    /** The provider exists and the user has it turned on. */
    override fun isAvailable(): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return try {
            manager.isProviderEnabled(provider)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    @SuppressLint("MissingPermission")
    override fun getLastLocation(): DoubleArray? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val location = try {
            manager.getLastKnownLocation(provider)
        } catch (e: SecurityException) {
            // Without location permission the call throws SecurityException; this, like a rejected
            // provider or no fix yet, yields null instead of an error.
            null
        } catch (e: IllegalArgumentException) {
            null
        } ?: return null
        // Only the coordinates are kept; the fix's time is dropped.
        return doubleArrayOf(location.latitude, location.longitude)
    }
}
