package rs.lib.mp.pixi

/**
 * A vector of two floats; NaN components mean "not set"; a new one is (0, 0).
 */
data class Vec2(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    fun copyFrom(v: Vec2) {
        x = v.x
        y = v.y
    }
}
