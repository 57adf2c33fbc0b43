package yo.lib.mp.model.location.climate

/**
 * The season ids in their yearly order, "naked" being the bare late autumn.
 */
object SeasonMap {
    @JvmField
    val SEASONS: List<String> = listOf("spring", "summer", "autumn", "naked", "winter")
}
