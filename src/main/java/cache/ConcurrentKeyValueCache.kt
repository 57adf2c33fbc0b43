package cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Backed by a ConcurrentHashMap, which rejects null keys and null values, so put with a null value
 * throws.
 */
internal class ConcurrentKeyValueCache {
	private val map = ConcurrentHashMap<Any, Any?>()

	fun clear() {
		map.clear()
	}

	operator fun get(key: Any) : Any? {
		return map[key]
	}

	/**
	 * A live view of the map's keys: later puts and removes show through it.
	 */
	val keys: Set<Any?>
		get() = map.keys

	fun remove(key: Any) {
		map.remove(key)
	}

	fun put(key : Any, value : Any?) {
		map[key]=value
	}

	fun size() : Int {
		return map.size
	}

}
