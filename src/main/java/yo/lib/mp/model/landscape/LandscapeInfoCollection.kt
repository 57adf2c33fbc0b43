package yo.lib.mp.model.landscape

/**
 * The landscape catalogue: every landscape info the program knows, by id.
 */
object LandscapeInfoCollection {
    private val map = HashMap<String, LandscapeInfo>()

    @JvmStatic
    fun getOrNull(id: String?): LandscapeInfo? {
        if (id == null) return null
        synchronized(map) { return map[id] }
    }

    @JvmStatic
    fun get(id: String?): LandscapeInfo = getOrNull(id) ?: throw IllegalStateException("LandscapeInfo missing, id=$id")

    /** Puts the info under its id, replacing any info held under that id. */
    @JvmStatic
    fun put(info: LandscapeInfo) {
        synchronized(map) { map[info.id] = info }
    }

    /** Every landscape info held, in no particular order. */
    @JvmStatic
    fun getAll(): List<LandscapeInfo> = synchronized(map) { ArrayList(map.values) }

    /** Applies the pending changes of each held info (see LandscapeInfo.apply); the others stay quiet. */
    @JvmStatic
    fun apply() {
        getAll().forEach { if (it.isChangePending) it.apply() }
    }

    /** Drops the info held under [id], if any. */
    @JvmStatic
    fun remove(id: String) {
        synchronized(map) { map.remove(id) }
    }
}
