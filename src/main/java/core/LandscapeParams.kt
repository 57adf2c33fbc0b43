/*
 * Keeps values untyped in a private map and checks the type only on read, so a missing, null or
 * wrongly typed entry reads as the default.
 */
package core

/**
 * Named values handed to a landscape screen (like an Android Bundle, but plain Kotlin).
 */
class LandscapeParams() {
    private val map = HashMap<String, Any?>()

    constructor(values: Map<String, Any?>) : this() {
        map.putAll(values)
    }

    /**
     * A copy, so changing it leaves these params as they are.
     */
    fun toMap(): Map<String, Any?> = HashMap(map)

    fun getString(key: String, def: String): String = map[key] as? String ?: def

    /**
     * A null is still stored, so containsKey is true for it while getString returns the default.
     */
    fun putString(key: String, value: String?) {
        map[key] = value
    }

    fun getString(key: String): String? = map[key] as? String

    fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    fun getBoolean(key: String, def: Boolean = false): Boolean = map[key] as? Boolean ?: def

    fun putInt(key: String, value: Int) {
        map[key] = value
    }

    fun getInt(key: String, def: Int = 0): Int = map[key] as? Int ?: def

    fun containsKey(key: String): Boolean = map.containsKey(key)
}
