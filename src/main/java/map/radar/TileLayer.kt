package map.radar

/**
 * A tile layer of a radar provider, e.g. "precipitation" of FORECA.
 */
data class TileLayer(@JvmField val id: String, @JvmField val provider: RadarProvider)
