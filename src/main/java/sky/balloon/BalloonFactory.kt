package sky.balloon

import app.thunder.ColorTransformHelper
import color.ColorTransforms
import rs.lib.mp.pixi.DisplayContainer
import sampling.RandomUtils

/**
 * Dresses a balloon's picture: its envelope (the child "body") takes one of the balloon colours
 * at random, lit by the light of the moment of [context].
 */
class BalloonFactory(private val context: ColorTransformHelper) {
    /** The colour the last balloon was given. */
    var lastColor = 0
        private set

    fun setup(view: DisplayContainer) {
        val color = COLORS[RandomUtils.randomInt(0, COLORS.size - 1)]
        lastColor = color
        val body = view.getChildByNameOrNull("body") ?: return
        val light = FloatArray(8)
        context.applyTransform(light, 1f, "ground")
        val tint = ColorTransforms.setTint(ColorTransforms.create(), color)
        body.setColorTransform(ColorTransforms.concat(tint, light, FloatArray(8)))
    }

    companion object {
        val COLORS = intArrayOf(0xe53935, 0xfdd835, 0x1e88e5, 0x43a047, 0xfb8c00, 0x8e24aa)
    }
}
