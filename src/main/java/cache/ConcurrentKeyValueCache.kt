package cache

import java.util.concurrent.ConcurrentHashMap

/**
 * A key to value store that many threads may read and change at once.
 */
class ConcurrentKeyValueCache {
    private val map = ConcurrentHashMap<String, Any>()

    fun get(key: String): Any? = map[key]

    fun put(key: String, value: Any) {
        map[key] = value
    }

    fun remove(key: String): Any? = map.remove(key)

    /** A live view of the keys; copy it before changing the cache while walking it. */
    fun keys(): Set<String> = map.keys

    fun size(): Int = map.size

    fun clear() = map.clear()
}
