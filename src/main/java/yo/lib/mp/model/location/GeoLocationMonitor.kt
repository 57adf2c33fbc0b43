package yo.lib.mp.model.location

import geo.GeoLocationService
import rs.lib.mp.event.Signal

/** Reads the device's position from its [GeoLocationService] and tells when it is known. */
class GeoLocationMonitor {
    var locationService: GeoLocationService = GeoLocationService.None
        private set

    @JvmField
    val onChange = Signal<Any?>()

    /** Latitude and longitude of the last fix, or null. */
    var lastLocation: DoubleArray? = null
        private set

    fun setLocationService(service: GeoLocationService) {
        locationService = service
    }

    /** Reads the last fix of the service; true when one was found. */
    fun update(): Boolean {
        val location = locationService.getLastLocation() ?: return false
        lastLocation = location
        onChange.dispatch(location)
        return true
    }

    private var highAccuracyRequests = 0

    /** Some screen asks for precise fixes (the window while it is shown). */
    fun isHighAccuracy(): Boolean = highAccuracyRequests > 0

    fun requestHighAccuracy() {
        highAccuracyRequests++
    }

    fun releaseHighAccuracy() {
        if (highAccuracyRequests > 0) highAccuracyRequests--
    }

    companion object {
        @JvmStatic
        val defaultGeoLocationServiceId: String = "fused"
    }
}
