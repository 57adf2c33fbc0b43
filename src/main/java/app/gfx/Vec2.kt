/*
 * A mutable 2D float vector backed by a two-element array. add, subtract, multiply, rotated,
 * normalized and similar methods return new instances, while rotate, normalize, clampLength,
 * divideAssign and the x/y setters change this one in place. Angles are in degrees, equality
 * allows a 1e-6 difference per component, and the companion builds zero, uniform and random
 * vectors.
 */
package app.gfx

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class Vec2 {
    val components: FloatArray
    /**
     * The JVM names of the property accessors are changed so they don't clash with the explicit
     * getX/setX/getY/setY methods below.
     */
    @get:JvmName("xValue") @set:JvmName("xSet")
    var x: Float
        get() {
            return components[0]
        }
        set(value) {
            components[0] = value
        }
    @get:JvmName("yValue") @set:JvmName("ySet")
    var y: Float
        get() {
            return components[1]
        }
        set(value) {
            components[1] = value
        }

    /** The y of a point on the ground plane is its world z (depth). */
    val z: Float
        get() = components[1]

    fun getX(): Float = x

    fun getY(): Float = y

    fun setX(value: Float) {
        x = value
    }

    fun setY(value: Float) {
        y = value
    }

    /**
     * Sets both components to x.
     */
    constructor(x: Float) {
        components = FloatArray(2)
        components[0] = x
        components[1] = x
    }

    constructor(x: Float, y:Float) {
        components = FloatArray(2)
        components[0] = x
        components[1] = y
    }

    constructor(vec: Vec2) {
        components = FloatArray(2)
        System.arraycopy(vec.components, 0, components, 0, 2)
    }

    constructor() {
        components = FloatArray(2)
    }

    fun copy() : Vec2 {
        return Vec2(components[0], components[1])
    }

    fun add(v: Vec2) : Vec2 {
        return Vec2(
            components[0] + v.components[0],
            components[1] + v.components[1]
        )
    }

    fun subtract(v: Vec2): Vec2 {
        return Vec2(
            components[0] - v.components[0],
            components[1] - v.components[1]
        )
    }

    fun scale(f: Float): Vec2 {
        return Vec2(
            components[0] * f,
            components[1] * f)
    }

    fun rotate(angle: Float) {
        // Converts degrees to radians. A positive angle turns counterclockwise when y points up,
        // e.g. (1, 0) turned by 90 gives about (0, 1).
        val radAngle = angle * 0.017453292f
        val sn = sin(radAngle)
        val cs = cos(radAngle)
        val x = components[0]
        val y = components[1]
        components[0] = x * cs - y * sn
        components[1] = x * sn + y * cs
    }

    /**
     * Components may differ by up to 1e-6 and still count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is Vec2 &&
            !(abs((x - other.x)) > 1E-6f) &&
            !(abs((y) - other.y) > 1E-6f)
    }

    override fun hashCode(): Int {
        return components.contentHashCode()
    }

    override fun toString(): String {
        return "x:" + x + " y:" + y
    }

    fun length(): Float {
        return sqrt(components[0] * components[0] +
                components[1] * components[1])
    }

    /**
     * Divides by the length in place; a zero vector yields NaN components.
     */
    fun normalize() {
        val scale: Float = 1f / length()
        components[0] *= scale
        components[1] *= scale
    }

    fun dot(v: Vec2): Float {
        return x * v.x + y * v.y
    }

    /**
     * Compares squared lengths so sqrt runs only when clamping. E.g. (3, 4) with max 2.5: 25 >
     * 6.25, the length is 5, the scale is 0.5, and the result is (1.5, 2).
     */
    fun clampLength(maxLength: Float) {
        val sqrLen = components[0]*components[0] + components[1]*components[1]
        if (sqrLen > maxLength*maxLength) {
            val len: Float = sqrt(sqrLen)
            val scale = maxLength / len
            components[0] *= scale
            components[1] *= scale
        }
    }

    companion object {
        /**
         * This is one shared mutable instance; zero() gives a fresh vector for code that modifies
         * the result.
         */
        val ZERO: Vec2 = Vec2(0f)

        /** A new zero vector. */
        fun zero(): Vec2 = Vec2(0f)

        /** A vector with both components [v]. */
        fun of(v: Float): Vec2 = Vec2(v)
        /**
         * Picks a point uniformly inside a disk of the given radius. The angle is uniform over
         * 0..360 degrees, and taking the sqrt of the radius fraction keeps the density even across
         * the area.
         */
        fun random(radius: Float): Vec2 {
            val start = Random.nextFloat() * 360f
            val r = sqrt(Random.nextFloat()) * radius
            return Vec2(r, 0f).rotated(start)
        }
    }
    /**
     * A zero vector yields NaN components.
     */
    fun normalized(): Vec2 {
        val scale = 1f / length()
        return Vec2(components[0] * scale, components[1] * scale)
    }

    fun rotated(angle: Float): Vec2 {
        val dup: Vec2 = copy()
        dup.rotate(angle)
        return dup
    }


    fun perpendicular(): Vec2 {
        return Vec2(
            components[1],
            components[0])
    }

    /**
     * Computes this + (b - this) * t: t = 0 gives this, t = 1 gives b, and values outside 0..1
     * extrapolate.
     */
    fun lerp(b: Vec2, t: Float): Vec2 {
        return add(b.subtract(this).multiply(t))
    }



    /**
     * Reads mat's four entries in column-major order: x' = m0*x + m2*y, y' = m1*x + m3*y.
     */
    fun transform(mat: Mat2): Vec2 {
        return Vec2(
            mat[0] * x + mat[2] * y,
            mat[1] * x + mat[3] * y)
    }

    fun angle(): Float {
        return acos(abs(components[0]))
    }

    fun addScalar(s: Float): Vec2 {
        return Vec2(
            x = components[0] + s,
            y = components[1] + s)
    }

    fun subtractScalar(s: Float): Vec2 {
        return Vec2(
            components[0] - s,
            components[1] - s)
    }

    fun multiply(s: Float): Vec2 {
        return Vec2(
            components[0] * s,
            components[1] * s)
    }

    fun divide(s: Float): Vec2 {
        return Vec2(
            components[0] / s,
            components[1] / s)
    }

    /** Divides this vector by [s] in place; returns it. */
    fun divideAssign(s: Float): Vec2 {
        components[0] /= s
        components[1] /= s
        return this
    }

    fun mulComponents(v: Vec2): Vec2 {
        return Vec2(
            components[0] * v.components[0],
            components[1] * v.components[1])
    }

    operator fun plus(v: Vec2): Vec2 = add(v)

    operator fun minus(v: Vec2): Vec2 = subtract(v)

    operator fun times(s: Float): Vec2 = multiply(s)

    /**
     * Index 0 is x and 1 is y; any other index throws.
     */
    fun component(i: Int): Float {
        return components[i]
    }

    /**
     * Avoids the sqrt of length() when only comparing magnitudes.
     */
    fun lengthSquared(): Float {
        return components[0] * components[0] +
            components[1] * components[1]
    }
}
