package yo.lib.mp.model.location

/**
 * Location ids: geonames places are written "gn:<number>"; a bare number is taken as a geonames id.
 */
object LocationId {
    const val GEONAMES_PREFIX = "gn:"

    /** The id without its geonames prefix: "gn:123" gives "123". */
    @JvmStatic
    fun stripGn(id: String): String = id.removePrefix(GEONAMES_PREFIX)

    @JvmStatic
    fun stripGnOrNull(id: String?): String? = id?.let { stripGn(it) }

    @JvmStatic
    fun normalizeId(id: String): String = checkNotNull(normalizeIdOrNull(id)) { "empty location id" }

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? {
        if (id.isNullOrEmpty()) return null
        if (id.all { it.isDigit() }) return GEONAMES_PREFIX + id
        return id
    }
}
