package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Helpers to read values out of parsed JSON (a missing key or a value of another kind gives the
 * default) and to write values into the mutable maps that become JSON objects.
 */
object JsonUtils {
    /** Holds [addChildMap], which attaches a fresh child map to a parent map. */
    class ChildMapFactory {
        fun addChildMap(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> =
            createChildMap(parent, key)
    }

    @JvmField
    val mapFactory = ChildMapFactory()

    @JvmStatic
    fun asJsonObject(json: JsonElement?): JsonObject? = json as? JsonObject

    @JvmStatic
    fun toJsonObject(json: JsonElement?): JsonObject? = asJsonObject(json)

    /** Parses [text]; null for null text; throws IllegalArgumentException on malformed JSON. */
    @JvmStatic
    fun parse(text: String?): JsonElement? {
        if (text == null) return null
        return Json.parseToJsonElement(text)
    }

    @JvmStatic
    fun parseJson(text: String?): JsonElement? = parse(text)

    /** Parses [text] as an object; null when it is null, malformed or not an object. */
    @JvmStatic
    fun parseObject(text: String?): JsonObject? {
        return try {
            parse(text) as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    fun parseJsonObject(text: String?): JsonObject? = parseObject(text)

    @JvmStatic
    fun toJsonString(json: JsonElement?): String = if (json == null) "null" else json.toString()

    @JvmStatic
    fun stringify(json: JsonElement?): String = toJsonString(json)

    @JvmStatic
    fun hasKey(json: JsonElement?, key: String): Boolean = (json as? JsonObject)?.containsKey(key) ?: false

    @JvmStatic
    fun getElement(json: JsonElement?, key: String): JsonElement? {
        val e = (json as? JsonObject)?.get(key) ?: return null
        return if (e is JsonNull) null else e
    }

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = getElement(json, key) as? JsonObject

    @JvmStatic
    fun findChild(json: JsonElement?, key: String): JsonObject? = getObject(json, key)

    @JvmStatic
    fun getArray(json: JsonElement?, key: String): JsonArray? = getElement(json, key) as? JsonArray

    /** The element at a slash separated path such as "location/digest". */
    @JvmStatic
    fun findByPath(json: JsonElement?, path: String): JsonElement? {
        var node = json
        for (part in path.split("/")) {
            if (part.isEmpty()) continue
            node = getElement(node, part) ?: return null
        }
        return node
    }

    private fun primitive(json: JsonElement?, key: String): JsonPrimitive? = getElement(json, key) as? JsonPrimitive

    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = primitive(json, key)?.content

    /** The value at [key] of an org.json object as text; null when missing or null. */
    @JvmStatic
    fun getString(json: org.json.JSONObject?, key: String): String? =
        json?.opt(key)?.takeIf { it != org.json.JSONObject.NULL }?.toString()

    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String, def: Boolean): Boolean {
        val p = primitive(json, key) ?: return def
        return p.booleanOrNull ?: def
    }

    @JvmStatic
    fun getInt(json: JsonElement?, key: String, def: Int): Int {
        val p = primitive(json, key) ?: return def
        return p.longOrNull?.toInt() ?: p.doubleOrNull?.toInt() ?: def
    }

    @JvmStatic
    fun getLong(json: JsonElement?, key: String, def: Long): Long {
        val p = primitive(json, key) ?: return def
        return p.longOrNull ?: p.doubleOrNull?.toLong() ?: def
    }

    @JvmStatic
    @JvmOverloads
    fun getFloat(json: JsonElement?, key: String, def: Float = Float.NaN): Float {
        val p = primitive(json, key) ?: return def
        return p.doubleOrNull?.toFloat() ?: def
    }

    @JvmStatic
    fun readFloat(json: JsonElement?, key: String): Float = getFloat(json, key)

    /** Throws when the key is missing or not a number. */
    @JvmStatic
    fun getRequiredFloat(json: JsonElement?, key: String): Float {
        val v = getFloat(json, key)
        if (v.isNaN()) throw IllegalStateException("$key missing")
        return v
    }

    /** Attaches a new child map under [key] and returns it, to be filled in place. */
    @JvmStatic
    fun createChildMap(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val map = LinkedHashMap<String, JsonElement>()
        parent[key] = JsonObject(map)
        return map
    }

    /** The child map under [key], keeping what an existing child object holds. */
    @JvmStatic
    fun getOrCreateObject(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val map = LinkedHashMap<String, JsonElement>()
        (parent[key] as? JsonObject)?.let { map.putAll(it) }
        parent[key] = JsonObject(map)
        return map
    }

    /** A null value removes the key. */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) {
        map[key] = JsonPrimitive(value)
    }

    /** Writes the value only when it differs from [def]; otherwise the key is removed. */
    @JvmStatic
    fun putBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, def: Boolean) {
        if (value == def) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putBooleanOrDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, def: Boolean) =
        putBooleanWithDefault(map, key, value, def)

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putIntOrDefault(map: MutableMap<String, JsonElement>, key: String, value: Int, def: Int) {
        if (value == def) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun toMutableMap(json: JsonObject?): MutableMap<String, JsonElement> = json?.toMutableMap() ?: LinkedHashMap()

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    /** NaN stands for "not set" and removes the key. */
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        if (value.isNaN()) map.remove(key) else map[key] = JsonPrimitive(value)
    }
}
