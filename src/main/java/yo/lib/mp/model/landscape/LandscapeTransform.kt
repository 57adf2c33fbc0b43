package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.Point2

/**
 * How the user placed a landscape on the screen: its [scale] and its [pan] in screen pixels.
 */
class LandscapeTransform() {
    @JvmField
    val pan = Point2()
    @JvmField
    var scale = 1f

    constructor(other: LandscapeTransform) : this() {
        assign(other)
    }

    fun assign(other: LandscapeTransform) {
        pan.copyFrom(other.pan)
        scale = other.scale
    }

    fun copy(): LandscapeTransform = LandscapeTransform(this)

    override fun toString(): String = "LandscapeTransform(scale=$scale, pan=$pan)"
}
