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

    /** The season shown there whatever the date (a SeasonMap id); null: the real one. */
    var seasonId: String? = null

    fun readJson(json: JsonObject?) {
        landscape = JsonUtils.getString(json, "landscape")
        seasonId = JsonUtils.getString(json, "season")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "landscape", landscape)
        JsonUtils.putString(map, "season", seasonId)
    }

    /** Nothing to send: the LocationManager saves this with its own apply(). */
    fun apply() {
    }
}
