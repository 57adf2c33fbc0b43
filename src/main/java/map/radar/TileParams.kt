package map.radar

/**
 * One map tile of a layer: column x, row y, zoom z, and the time (ms) of the radar frame it shows.
 */
data class TileParams(
    @JvmField val x: Int,
    @JvmField val y: Int,
    @JvmField val z: Int,
    @JvmField val time: Long,
    @JvmField val layer: TileLayer
)
