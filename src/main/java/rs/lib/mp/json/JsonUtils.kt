package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object JsonUtils {
    @JvmStatic
    fun asJsonObject(json: JsonElement?): JsonObject? = json as? JsonObject
}
