package seasonal

import app.thunder.TimeDelta
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayContainer

/**
 * A tree at [path] ([distance] meters away) that changes with the season: of its children named
 * after a season only the one of the season shown is visible; a tree with none such (a New Year
 * tree) shows in winter only. It stands at [placeX], [placeY] (px at scale 1), [setDepth] deep.
 */
class SeasonalTree(distance: Float, path: String, anchorName: String?) : LandscapePart(path, anchorName) {
    var placeX = 0f
    var placeY = 0f

    init {
        appliedPseudoZ = distance
    }

    fun setDepth(value: Float) {
        pseudoZ = value
    }

    override fun onAttachShallow() {
        val ob = sprite ?: return
        val s = globalScale
        ob.x = placeX * s
        ob.y = placeY * s
        if (!pseudoZ.isNaN()) ob.pseudoZ = pseudoZ
        updateSeason()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.season || delta.light) updateSeason()
    }

    private fun updateSeason() {
        val ob = sprite ?: return
        val season = context.season
        val seasonal = (ob as? DisplayContainer)?.children?.filter { it.name in SEASONS }.orEmpty()
        if (seasonal.isEmpty()) ob.visible = season == "winter"
        else for (c in seasonal) c.visible = c.name == season
        applyColorTransform2(ob, appliedPseudoZ, "ground")
    }

    companion object {
        private val SEASONS = setOf("spring", "summer", "autumn", "winter", "naked")
    }
}
