package yo.lib.mp.model.location

/**
 * The location infos the program has loaded, by id.
 */
object LocationInfoCollection {
    private val map = HashMap<String, LocationInfo>()

    /** A copy of the ids of the infos held now. */
    @JvmStatic
    fun cloneCollectedIds(): Set<String> = synchronized(map) { HashSet(map.keys) }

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
    /** The infos by location id, as they are now. */
    fun getMap(): Map<String, LocationInfo> = synchronized(map) { HashMap(map) }

    /** Tells each info's pending changes. */
    fun apply() {
        for (info in synchronized(map) { map.values.toList() }) info.apply()
    }

    fun clear() {
        synchronized(map) { map.clear() }
    }
}
