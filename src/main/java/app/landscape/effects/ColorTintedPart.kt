/*
 * Tints a landscape sprite for its depth and fades it with the sky's lightness on full or light
 * updates. Attaching applies the tint at once and turns off the sprite's interactivity, which
 * needs the sprite to be a container.
 */
package app.landscape.effects

import app.thunder.TimeDelta
import color.ColorTransform
import color.ColorUtils
import landscape.LandscapePart
import f7.Mapper as Interpolation
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer

class ColorTintedPart(landscapePartName: String, installZ: Float) : LandscapePart(landscapePartName) {
    private val colorTransform: ColorTransform = ColorTransform()

    init {
        appliedPseudoZ = installZ
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light) {
            applyTint()
        }
    }

    private fun applyTint() {
        val c = context
        val sprite = requireSprite()
        val ct = sprite.requestColorTransform()
        c.computeColorTransform(ct, appliedPseudoZ)
        sprite.applyColorTransform()
        ColorUtils.decompose(c.sky.getColor(), colorTransform)
        // Lightness 0.7 maps to 1 and lightness 0.4 maps to 0, and the result is scaled by 0.72. A
        // sky of lightness 0.7 therefore gives alpha 0.72, and one of 0.4 gives 0.
        val value = Interpolation.map(colorTransform.getLightness(), 0.7f, 0.4f, 1f, 0f) * 0.72f
        sprite.setAlpha(value)
    }

    override fun onAttachShallow() {
        applyTint()
        val container = sprite as DisplayObjectContainer
        // let clicks pass through to the objects beneath
        container.setInteractive(false)
    }

    override fun onDetachShallow() {
    }

}
