/*
 * A mutable 3D float vector that also serves as an RGB colour, backed by a three-element array. It
 * converts to and from packed 0xRRGGBB integers with each channel scaled by 1/255, and offers dot
 * products, length, luminance and component-wise arithmetic. add, subtract, scale and
 * mulComponents return new instances, while normalize and setLength change this one. Equality
 * allows a 1e-6 difference per component.
 */
package app.gfx

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

class Vec3 {
    /**
     * The getter's JVM name is changed so it doesn't clash with the explicit getComponents below.
     */
    @get:JvmName("componentsValue")
    val components: FloatArray

    fun getComponents(): FloatArray = components

    constructor(x: Float, y: Float, z: Float) {
        components = FloatArray(3)
        components[0] = x
        components[1] = y
        components[2] = z
    }
    /**
     * Copies the first three elements; arr must have at least three.
     */
    constructor(arr: FloatArray) {
        this.components = FloatArray(3)
        this.components[0] = arr[0]
        this.components[1] = arr[1]
        this.components[2] = arr[2]
    }
    constructor() : this(0f)

    /**
     * Sets all three components to data.
     */
    constructor(data: Float) {
        components = FloatArray(3)
        this.components[0] = data
        this.components[1] = data
        components[2] = data
    }
    // unpacks a 0xRRGGBB color into components in 0..1
    constructor(source: Int) {
        components = FloatArray(3)
        var tmp: Int = source
        val bitMask: Int = 255
        // 0.003921569 is 1/255, so a channel of 255 becomes 1 and a channel of 128 about 0.502.
        components[0] = ((tmp shr 16) and bitMask) * 0.003921569f
        components[1] = ((tmp shr 8) and bitMask) * 0.003921569f
        components[2] = (tmp and bitMask) * 0.003921569f
    }

    override fun hashCode(): Int {
        return components.contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is Vec3 &&
            !(abs((components[0] - other.components[0])) > 1E-6f) &&
            !(abs((components[1] - other.components[1])) > 1E-6f) &&
            !(abs((components[2] - other.components[2])) > 1E-6f)
    }

    fun length(): Float {
        val x: Float = components[0]
        val y: Float = components[1]
        val z: Float = components[2]
        return sqrt(x * x + y * y + z * z)
    }
    fun dot(b: Vec3): Float {
        return components[0] * b.components[0] +
            components[1] * b.components[1] +
                components[2] * b.components[2]
    }
    /**
     * Packs each channel as component * 255 truncated and capped at 255. E.g. (1, 0.5, 0) gives
     * 255, 127, 0, which is 0xFF7F00.
     */
    fun toRgb() : Int {
        return ((min((components[0] * 255).toInt(), 255) shl 16) or
            (min((components[1] * 255).toInt(), 255) shl 8) or
                min((components[2] * 255).toInt(), 255))
    }

    /**
     * A zero vector yields NaN components.
     */
    fun normalize() {
        val invMagnitude: Float = 1.0f / length()
        components[0] *= invMagnitude
        components[1] *= invMagnitude
        components[2] *= invMagnitude
    }

    /**
     * The weights are the Rec. 709 luma coefficients.
     */
    fun luminance(): Float {
        return dot(Vec3(0.2126f, 0.7152f, 0.0722f))
    }

    /**
     * Scales all components by newLength / luminance(); since luminance is linear, it then equals
     * newLength. E.g. (0.5, 0.5, 0.5) has luminance 0.5, so newLength 1 turns it into (1, 1, 1). A
     * zero luminance divides by zero.
     */
    fun setLength(newLength: Float) {
        val invLength: Float = newLength / luminance()
        components[0] *= invLength
        components[1] *= invLength
        components[2] *= invLength
    }

    fun subtract(v: Vec3): Vec3 {
        return Vec3(
            x = components[0] - v.components[0],
            y = components[1] - v.components[1],
            z = components[2] - v.components[2])
    }

    fun add(v: Vec3): Vec3 {
        return Vec3(
            x = components[0] + v.components[0],
            y = components[1] + v.components[1],
            z = components[2] + v.components[2])
    }

    fun scale(s: Float): Vec3 {
        return Vec3(
            x = components[0] * s,
            y = components[1] * s,
            z = components[2] * s)
    }

    fun mulComponents(v: Vec3): Vec3 {
        return Vec3(
            components[0] * v.components[0],
            components[1] * v.components[1],
            components[2] * v.components[2])
    }

    /**
     * Indices 0 to 2 are valid; any other index throws.
     */
    fun component(i: Int): Float {
        return components[i]
    }

    override fun toString(): String {
        return "x:" + components[0] + " y:" + components[1] + " z:" + components[2]
    }
}
