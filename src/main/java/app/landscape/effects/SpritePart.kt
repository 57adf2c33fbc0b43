package app.landscape.effects

import app.thunder.TimeDelta
import landscape.LandscapePart

/**
 * A landscape part showing the scene's sprite at [path], standing [distance] meters away: the
 * sprite is tinted for the light of the moment at that distance whenever the light changes.
 */
open class SpritePart(path: String, distance: Float) : LandscapePart(path) {
    init {
        appliedPseudoZ = distance
    }

    override fun onAttachShallow() {
        updateLight()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    /** Tints the sprite for the current light at this part's distance. */
    protected open fun updateLight() {
        val ob = sprite ?: return
        val ct = ob.requestColorTransform()
        context.computeColorTransform(ct, appliedPseudoZ)
        ob.applyColorTransform()
    }
}
