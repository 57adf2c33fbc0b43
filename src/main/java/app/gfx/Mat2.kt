package app.gfx

/**
 * A 2x2 matrix of floats, stored column-major: indices 0,1 are the first column, 2,3 the second.
 */
class Mat2(vararg values: Float) {
    val components = FloatArray(4)

    init {
        require(values.isEmpty() || values.size == 4) { "Mat2 takes 4 values" }
        if (values.isEmpty()) {
            components[0] = 1f
            components[3] = 1f
        } else {
            System.arraycopy(values, 0, components, 0, 4)
        }
    }

    /** The colour [rgb] with [alpha], as r, g, b, a. */
    constructor(rgb: Vec3, alpha: Float) : this(rgb.components[0], rgb.components[1], rgb.components[2], alpha)

    /** The r, g, b of a colour held as r, g, b, a. */
    fun getRgb(): Vec3 = Vec3(components[0], components[1], components[2])

    fun getAlpha(): Float = components[3]

    operator fun get(i: Int): Float = components[i]

    operator fun set(i: Int, value: Float) {
        components[i] = value
    }
}
