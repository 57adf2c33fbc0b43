package app.americana.scene

import app.landscape.effects.SpritePart
import app.thunder.TimeDelta
import rs.lib.mp.pixi.DisplayContainer

// The far layers of the americana town, each tinted for the light at its distance.

/** The far houses ("houses"). */
class HouseLayer : SpritePart("houses", Float.NaN)

/** The nearer far houses ("houses2"). */
class HouseLayer2 : SpritePart("houses2", Float.NaN)

/** The trees behind the town ("trees"), dressed for the season. */
class TreeLayer : SeasonalLayer("trees", 600f)

/** The nearer trees ("trees2"), dressed for the season. */
class TreeLayer2 : SeasonalLayer("trees2", 400f)

/** A layer whose children named after a season show only in that season. */
open class SeasonalLayer(path: String, distance: Float) : SpritePart(path, distance) {
    override fun onAttachShallow() {
        super.onAttachShallow()
        updateSeason()
    }

    override fun onUpdate(delta: TimeDelta) {
        super.onUpdate(delta)
        if (delta.all || delta.season) updateSeason()
    }

    private fun updateSeason() {
        val c = sprite as? DisplayContainer ?: return
        for (ch in c.children) {
            if (ch.name in SEASONS) ch.visible = ch.name == context.season
        }
    }

    companion object {
        private val SEASONS = setOf("spring", "summer", "autumn", "winter", "naked")
    }
}

/** The pools of lamp light on the street's ground ("groundLights"): shown, self-lit, while the lamps are on. */
class GroundLightRunnable : SpritePart("groundLights", 220f) {
    init {
        setLightGroup("light")
    }

    override fun updateLight() {
        val ob = sprite ?: return
        ob.visible = context.light.isLampOn()
        if (ob.visible) super.updateLight()
    }
}
