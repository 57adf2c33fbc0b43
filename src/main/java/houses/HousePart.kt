package houses

import app.landscape.effects.SpritePart
import rs.lib.mp.pixi.DisplayContainer

/**
 * A house sprite [distance] meters away, tinted for the light; its [getWindows] (children of the
 * house by name) glow while the landscape light is on and take the house tint otherwise.
 */
open class HousePart(path: String, distance: Float) : SpritePart(path, distance) {
    private val windows = ArrayList<String>()

    fun getWindows(): MutableList<String> = windows

    // the windows first: the house's tint then leaves them to their own
    override fun updateLight() {
        val c = sprite as? DisplayContainer
        val lit = context.light.isOn()
        for (name in windows) {
            val w = c?.getChildByNameOrNull(name) ?: continue
            val ct = w.requestColorTransform()
            context.computeColorTransform(ct, appliedPseudoZ, if (lit) "light" else "ground")
            w.applyColorTransform()
        }
        super.updateLight()
    }
}
