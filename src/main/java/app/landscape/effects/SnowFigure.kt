package app.landscape.effects

import app.thunder.TimeDelta
import landscape.LandscapePart

/**
 * A figure of snow (a snowman) at [path]: it stands at [placeX], [placeY] (px at scale 1), drawn
 * [figureScale] large, [setDepth] deep among the street's actors, only while the season is winter.
 */
class SnowFigure(path: String, anchorName: String?) : LandscapePart(path, anchorName) {
    var figureScale = 1f
    var placeX = 0f
    var placeY = 0f

    fun setDepth(value: Float) {
        pseudoZ = value
    }

    /** The distance (meters) whose light the figure takes. */
    fun setGroundDistance(value: Float) {
        appliedPseudoZ = value
    }

    override fun onAttachShallow() {
        val ob = sprite ?: return
        val s = globalScale
        ob.x = placeX * s
        ob.y = placeY * s
        ob.scaleX = figureScale
        ob.scaleY = figureScale
        if (!pseudoZ.isNaN()) ob.pseudoZ = pseudoZ
        update()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.season || delta.light) update()
    }

    private fun update() {
        val ob = sprite ?: return
        ob.visible = context.season == "winter"
        if (ob.visible) applyColorTransform2(ob, appliedPseudoZ, "snow")
    }
}
