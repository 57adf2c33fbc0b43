package astro

/**
 * A place on the Earth: latitude (north positive) and longitude (east positive), in degrees.
 */
data class EarthPosition(val latitude: Double, val longitude: Double) {
    @JvmName("latitudeOf")
    fun getLatitude(): Double = latitude

    @JvmName("longitudeOf")
    fun getLongitude(): Double = longitude
}
