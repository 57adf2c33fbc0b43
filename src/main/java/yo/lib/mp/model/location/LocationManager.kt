package yo.lib.mp.model.location

/**
 * Which location is home: a fixed one the user chose, or else the last one geo location found.
 */
class LocationManager {
    /** The home the user fixed; null when home follows geo location. */
    var fixedHomeId: String? = null
    var lastGeoLocationId: String? = null
    private var geoLocationEnabled = false

    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    fun setGeoLocationEnabled(value: Boolean) {
        geoLocationEnabled = value
    }

    fun isFixedHomeDefined(): Boolean = fixedHomeId != null

    /** The fixed home, else the geo location's place, else the default place (Oxford). */
    fun resolveHomeId(): String {
        fixedHomeId?.let { return it }
        if (geoLocationEnabled) lastGeoLocationId?.let { return it }
        return DEFAULT_HOME_ID
    }

    companion object {
        const val DEFAULT_HOME_ID = "gn:2640729"
    }
}
