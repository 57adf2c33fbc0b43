package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonUtils {
    @JvmStatic
    fun asJsonObject(json: JsonElement?): JsonObject? = json as? JsonObject

    /**
     * Puts the string under the key; a null value removes the key.
     */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }
}
