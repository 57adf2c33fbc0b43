package yo.lib.mp.model.location.climate

/**
 * The season ids in their yearly order, "naked" being the bare late autumn.
 */
object SeasonMap {
    @JvmField
    val SEASONS: List<String> = listOf("spring", "summer", "autumn", "naked", "winter")

    /** The name (to localize) of each season id. */
    @JvmField
    val SEASON_NAMES: Map<String, String> = mapOf("spring" to "Spring", "summer" to "Summer", "autumn" to "Autumn", "naked" to "Late autumn", "winter" to "Winter")
}
