package geo

/**
 * A position found by the device's location service: latitude and longitude in degrees, and the
 * GMT time it was found at.
 */
data class GeoLocation(val latitude: Double, val longitude: Double, val timeGmt: Long = 0L)
