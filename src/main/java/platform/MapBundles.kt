package platform

import android.os.Bundle

/** Maps of plain values to Bundles and back. */
object MapBundles {
    fun toBundle(map: Map<String, Any?>): Bundle {
        val b = Bundle()
        for ((k, v) in map) {
            when (v) {
                null -> b.putString(k, null)
                is String -> b.putString(k, v)
                is Boolean -> b.putBoolean(k, v)
                is Int -> b.putInt(k, v)
                is Long -> b.putLong(k, v)
                is Float -> b.putFloat(k, v)
                is Double -> b.putDouble(k, v)
                else -> b.putString(k, v.toString())
            }
        }
        return b
    }

    /** The map's entries (keys as text) in a Bundle; null gives an empty one. */
    fun fromMap(map: Map<*, *>?): Bundle = toBundle(map.orEmpty().entries.associate { it.key.toString() to it.value })
}

object BundleMaps {
    fun toMap(bundle: Bundle): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        for (k in bundle.keySet()) map[k] = bundle.get(k)
        return map
    }
}
