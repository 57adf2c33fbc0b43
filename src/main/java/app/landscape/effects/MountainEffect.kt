package app.landscape.effects

import app.thunder.TimeDelta

/**
 * A mountain [distance] meters away: tinted for the light and the haze at that distance, and
 * white with snow in winter.
 */
class MountainEffect(path: String, distance: Float) : SpritePart(path, distance) {
    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light || delta.season) updateLight()
    }

    override fun updateLight() {
        val ob = sprite ?: return
        val material = if (context.season == "winter") "snow" else "ground"
        context.computeColorTransform(ob.requestColorTransform(), appliedPseudoZ, material)
        ob.applyColorTransform()
    }
}
