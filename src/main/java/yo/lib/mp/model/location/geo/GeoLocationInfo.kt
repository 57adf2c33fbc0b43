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

    fun readJson(json: JsonObject?) {
        landscape = JsonUtils.getString(json, "landscape")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "landscape", landscape)
    }
}
