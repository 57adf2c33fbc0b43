package yo.lib.mp.model.location

/**
 * The location infos the program has loaded, by id.
 */
object LocationInfoCollection {
    private val map = HashMap<String, LocationInfo>()

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        if (id == null) return null
        return synchronized(map) { map[id] }
    }

    /** Throws when no info of [id] is loaded. */
    @JvmStatic
    fun get(id: String?): LocationInfo = getOrNull(id) ?: throw IllegalStateException("LocationInfo missing, id=$id")

    @JvmStatic
    fun put(info: LocationInfo) {
        val id = checkNotNull(info.id) { "LocationInfo id missing" }
        synchronized(map) { map[id] = info }
    }

    @JvmStatic
    fun clear() {
        synchronized(map) { map.clear() }
    }
}
