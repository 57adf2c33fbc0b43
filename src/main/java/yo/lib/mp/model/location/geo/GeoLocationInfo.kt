package yo.lib.mp.model.location.geo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * What the user set for the place geo location finds: the landscape shown there (null: none of
 * its own).
 */
class GeoLocationInfo {
    var landscape: String? = null

    /** The location the last geo location resolved to; null: not known yet. */
    var locationId: String? = null

    /** The season shown there whatever the date (a SeasonMap id); null: the real one. */
    var seasonId: String? = null

    /** Where geo location last found the device; NaN: not known yet. */
    var latitude = Double.NaN
    var longitude = Double.NaN

    @JvmName("latitudeOf")
    fun getLatitude(): Double = latitude

    @JvmName("longitudeOf")
    fun getLongitude(): Double = longitude

    fun readJson(json: JsonObject?) {
        landscape = JsonUtils.getString(json, "landscape")
        seasonId = JsonUtils.getString(json, "season")
        locationId = JsonUtils.getString(json, "locationId")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "landscape", landscape)
        JsonUtils.putString(map, "season", seasonId)
        JsonUtils.putString(map, "locationId", locationId)
    }

    /** Nothing to send: the LocationManager saves this with its own apply(). */
    fun apply() {
    }
}
