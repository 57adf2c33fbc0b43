/*
 * Colors a ground image as a vertical gradient between two depths, width and height, on attach and
 * on full or light updates. The image is either the sprite itself or its child named "content".
 * When neither is a Bitmap2, it logs and leaves the colors alone. When snowEnabled is set and the
 * season is winter, the snow palette replaces the ground palette.
 */
package app.landscape.effects

import app.thunder.TimeDelta
import core.Logger
import landscape.LandscapePart
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer
import color.ColorTransforms

class SeasonalGround(symbolName: String, private var width: Float, private var height: Float) : LandscapePart(symbolName) {
    var snowEnabled = false
    private var variant = 1

    init {
        appliedPseudoZ = height
    }

    /**
     * A part without a sprite is skipped here and in onUpdate.
     */
    override fun onAttachShallow() {
        if (sprite == null) return
        updateImage()
    }

    override fun onDetachShallow() {
    }

    override fun onUpdate(delta: TimeDelta) {
        if (sprite != null && (delta.all || delta.light)) {
            updateImage()
        }
    }

    private fun updateImage() {
        val dob = sprite
        val image: Bitmap2?
        if (dob !is Bitmap2) {
            image = (dob as DisplayObjectContainer).getChildByNameOrNull("content") as Bitmap2?
        } else {
            if (dob !is Bitmap2) {
                Logger.warn("unexpected dob type")
            }
            image = sprite as Bitmap2
        }
        if (image == null) {
            Logger.warn("dob is not Image, dob=$sprite")
            val current = sprite
            if (current != null) {
                Logger.warn("dob name=${current.name}")
            }
            return
        }
        val seasonId = context.season
        val snow = snowEnabled
        val prefix: String = if (snow && seasonId == "winter") "snow" else "ground"
        val ct = ColorTransforms.create()
        // one pair of vertices takes the color at `height`, the other pair the color at `width`
        context.computeColorTransform(ct, height, prefix)
        // With variant 1, vertices 0 and 1 take the color for depth height and vertices 2 and 3
        // take the one for width. The first pair is set before ct is recomputed below.
        if (variant == 1) {
            image.setVertex(0, ct)
            image.setVertex(1, ct)
        } else {
            image.setVertex(0, ct)
            image.setVertex(3, ct)
        }
        context.computeColorTransform(ct, width, prefix)
        if (variant == 1) {
            image.setVertex(2, ct)
            image.setVertex(3, ct)
        } else {
            image.setVertex(1, ct)
            image.setVertex(2, ct)
        }
    }

}
