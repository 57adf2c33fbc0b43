package app.landscape.effects

import app.thunder.TimeDelta
import landscape.LandscapePart

/**
 * The sky layer of a landscape ("sky" sprite) holding its far parts; of its children named after
 * a season only the one of the season shown is visible (a fixed [setSeasonName] wins over the
 * context's season).
 */
class SeasonalSky : LandscapePart("sky") {
    var tag: String? = null
    private var seasonName: String? = null

    fun setSeasonName(value: String?) {
        seasonName = value
        if (attached) updateSeason()
    }

    override fun onAttachShallow() {
        updateSeason()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.season) updateSeason()
    }

    private fun updateSeason() {
        val season = seasonName ?: context.season
        for (ch in getContainer().children) {
            val name = ch.name ?: continue
            if (name in SEASONS) ch.isVisible = name == season
        }
    }

    companion object {
        private val SEASONS = setOf("spring", "summer", "autumn", "winter", "naked")
    }
}
