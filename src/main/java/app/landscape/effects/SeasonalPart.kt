/*
 * Base for parts that change with the season: while attached, each full or season update calls the
 * subclass's applySeason. Automatic tinting is turned off at construction.
 */
package app.landscape.effects

import app.thunder.TimeDelta
import core.Logger
import landscape.LandscapePart
import yo.lib.mp.model.location.climate.ClimateUtil

abstract class SeasonalPart(symbolName: String, groupName: String? = null) : LandscapePart(symbolName, groupName) {
    private var seasonOverride: String? = null
    var seasonName: String? = null
    protected var seasonId: String? = null

    init {
        autoTint = false
    }

    override fun onUpdate(delta: TimeDelta) {
        if (!attached) {
            Logger.warn("SeasonBook, model change event when not attached")
            return
        }
        if (delta.all || delta.season) {
            onSeasonChanged()
        }
    }


    private fun onSeasonChanged() {
        applySeason()
    }

    protected abstract fun applySeason()

    /**
     * An override set by setSeasonOverride wins. Otherwise the context season is used, mapped from
     * the default climate to the context climate, or unchanged when there is no climate id or no
     * mapping.
     */
    protected fun currentSeasonId(): String {
        val seasonId = resolveSeasonId(context.season)
        return seasonOverride ?: seasonId
    }

    private fun resolveSeasonId(seasonId: String): String {
        val climateId = context.climateId ?: return seasonId
        val reflected = ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, climateId, seasonId)
        return reflected ?: seasonId
    }

    fun setSeasonOverride(seasonId: String?) {
        this.seasonOverride = seasonId
    }

}
