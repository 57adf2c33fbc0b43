package yo.lib.mp.model.location.climate

/**
 * Seasons as a climate shows them. The landscapes' seasons are drawn for the [DEFAULT]
 * (temperate) climate; elsewhere a calendar season looks like another one: the tropics stay
 * green all year, subtropical winters have bare trees but no snow, polar springs keep the snow.
 */
object ClimateUtil {
    const val DEFAULT = "temperate"

    private val LOOKS: Map<String, Map<String, String>> = mapOf(
        "tropical" to mapOf("winter" to "summer", "spring" to "summer", "autumn" to "summer", "naked" to "summer"),
        "subtropical" to mapOf("winter" to "naked"),
        "polar" to mapOf("spring" to "winter", "naked" to "winter"),
    )

    /**
     * The season that [seasonId] of climate [from] looks like in climate [to], or null when
     * there is no mapping between the two (the season then stays as it is).
     */
    @JvmStatic
    fun reflectSeasonId(from: String, to: String, seasonId: String): String? {
        if (from == to) return seasonId
        if (from != DEFAULT) return null
        val looks = LOOKS[to] ?: return null
        return looks[seasonId] ?: seasonId
    }
}
