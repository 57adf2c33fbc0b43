package geo

/** A source of the device's position; [id] names it in the options. */
interface GeoLocationService {
    val id: String

    /** The last known position (latitude, longitude), or null. */
    fun getLastLocation(): DoubleArray?

    /** The service can give positions on this device now. */
    fun isAvailable(): Boolean

    /** No service: gives no position. */
    object None : GeoLocationService {
        override val id = "none"

        override fun getLastLocation(): DoubleArray? = null

        override fun isAvailable(): Boolean = false
    }
}
