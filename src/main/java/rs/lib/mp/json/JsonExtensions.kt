/*
 * Readers take a nullable element and pass it to JsonUtils, so a null receiver, a missing key or a
 * value of another kind gives null or the default; writers fill the map that later becomes a
 * JsonObject, and putObject alone stores directly.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Extension forms of the JsonUtils readers and writers, for callers that write json.getX(key).

fun JsonElement?.getObject(key: String): JsonObject? = JsonUtils.getObject(this, key)

fun JsonElement?.getString(key: String): String? = JsonUtils.getString(this, key)

fun JsonElement?.getBoolean(key: String, def: Boolean): Boolean = JsonUtils.getBoolean(this, key, def)

/**
 * A fractional number is cut toward zero, e.g. 2.7 gives 2.
 */
fun JsonElement?.getLong(key: String, def: Long): Long = JsonUtils.getLong(this, key, def)

fun JsonElement?.getFloat(key: String, def: Float): Float = JsonUtils.getFloat(this, key, def)

fun JsonElement?.hasKey(key: String): Boolean = JsonUtils.hasKey(this, key)

fun MutableMap<String, JsonElement>.putObject(key: String, value: JsonObject) {
    this[key] = value
}

fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = JsonUtils.putString(this, key, value)

fun MutableMap<String, JsonElement>.putBoolean(key: String, value: Boolean) = JsonUtils.putBoolean(this, key, value)

/**
 * A value equal to the default removes the key, so false with default false leaves no entry.
 */
fun MutableMap<String, JsonElement>.putBooleanIfNotDefault(key: String, value: Boolean, def: Boolean) =
    JsonUtils.putBooleanWithDefault(this, key, value, def)

fun MutableMap<String, JsonElement>.putLong(key: String, value: Long) = JsonUtils.putLong(this, key, value)

fun MutableMap<String, JsonElement>.putFloat(key: String, value: Float) = JsonUtils.putFloat(this, key, value)
