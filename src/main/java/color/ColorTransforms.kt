package color

/**
 * Colour transforms as float arrays of 8: multipliers for red, green, blue and alpha at 0..3 and
 * offsets for red, green, blue and alpha at 4..7, all in 0..1 units. A colour c becomes
 * c * mul + offset.
 */
object ColorTransforms {
    const val SIZE = 8

    /**
     * A new identity transform.
     */
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    @JvmStatic
    fun createIdentity(): FloatArray = create()

    /** A new identity transform (as create()). */
    @JvmStatic
    fun identity(): FloatArray = create()

    /** Paint colours (0xRRGGBB) of coloured parts (e.g. a vehicle's body), picked by index. */
    @JvmField
    val PALETTE = intArrayOf(0xC8413A, 0x2F5FA8, 0xE8C547, 0x3E8E4F, 0xEEEEEE, 0x3A3A3A, 0x8A8F96, 0x6B3FA0,
        0xE07B39, 0x7FB8D6)

    /** Tints [ct] with the palette colour [index]; a negative index leaves the colour as is (identity). */
    @JvmStatic
    fun setColorIndex(ct: FloatArray, index: Int): FloatArray =
        if (index < 0) identity(ct) else setTint(ct, PALETTE[index % PALETTE.size])

    @JvmStatic
    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** A copy of [ct] whose colour is multiplied by [color] (r, g, b, a) to the extent of its alpha. */
    @JvmStatic
    fun tint(ct: FloatArray, color: app.gfx.Mat2): FloatArray {
        val out = ct.copyOf()
        for (i in 0 until 3) out[i] = ct[i] * (1f + (color[i] - 1f) * color[3])
        return out
    }

    /** [a] and [b] blended: [t] 0 gives [a], 1 gives [b]. */
    @JvmStatic
    fun mix(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(SIZE) { a[it] + (b[it] - a[it]) * t }

    /** Applies [other] after [ct], in place in [ct]. */
    @JvmStatic
    fun mix(ct: FloatArray, other: FloatArray): FloatArray = concat(ct, other, ct)

    @JvmStatic
    fun identity(ct: FloatArray): FloatArray {
        for (i in 0 until 4) {
            ct[i] = 1f
            ct[i + 4] = 0f
        }
        return ct
    }

    /**
     * Writes into out the transform that applies a first and then b; out may be a or b.
     */
    @JvmStatic
    fun concat(a: FloatArray, b: FloatArray): FloatArray = concat(a, b, a)

    /** [a] times [b], into [a]. */
    fun multiply(a: FloatArray, b: FloatArray): FloatArray = concat(a, b, a)

    @JvmStatic
    fun concat(a: FloatArray, b: FloatArray, out: FloatArray): FloatArray {
        for (i in 0 until 4) {
            val mul = a[i] * b[i]
            val add = a[i + 4] * b[i] + b[i + 4]
            out[i] = mul
            out[i + 4] = add
        }
        return out
    }

    /**
     * Writes ct with its alpha multiplied by alpha into out; with inPlace ct itself is changed and
     * returned.
     */
    @JvmStatic
    fun applyAlpha(ct: FloatArray, alpha: Float, inPlace: Boolean, out: FloatArray?): FloatArray {
        val result = if (inPlace || out == null) ct else ct.copyInto(out)
        result[3] = ct[3] * alpha
        result[7] = ct[7] * alpha
        return result
    }

    /**
     * Replaces the colour with rgb (0xRRGGBB) at the given strength, keeping alpha.
     */
    @JvmStatic
    @JvmOverloads
    fun setColor(ct: FloatArray, rgb: Int, strength: Float = 1f): FloatArray {
        val keep = 1f - strength
        ct[0] = keep
        ct[1] = keep
        ct[2] = keep
        ct[4] = (rgb shr 16 and 0xff) / 255f * strength
        ct[5] = (rgb shr 8 and 0xff) / 255f * strength
        ct[6] = (rgb and 0xff) / 255f * strength
        return ct
    }

    /**
     * Multiplies the colour by rgb (0xRRGGBB) at the given strength, keeping alpha.
     */
    @JvmStatic
    @JvmOverloads
    fun setTint(ct: FloatArray, rgb: Int, strength: Float = 1f): FloatArray {
        val keep = 1f - strength
        ct[0] = keep + (rgb shr 16 and 0xff) / 255f * strength
        ct[1] = keep + (rgb shr 8 and 0xff) / 255f * strength
        ct[2] = keep + (rgb and 0xff) / 255f * strength
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        return ct
    }

    /**
     * Multiplies the colour by [tint] (0xRRGGBB) and lays the [back] colour over it: back's top
     * byte is its share (0 none, 255 all of it), as ColorUtils.mix(color, amount) makes it for an
     * atmosphere tint. The alpha is multiplied by [alpha].
     */
    @JvmStatic
    @JvmOverloads
    fun applyTint(ct: FloatArray, tint: Int, back: Int, alpha: Float = 1f): FloatArray {
        val share = (back ushr 24 and 0xff) / 255f
        for (i in 0..2) {
            val shift = 16 - i * 8
            ct[i] = (tint shr shift and 0xff) / 255f * (1f - share)
            ct[i + 4] = (back shr shift and 0xff) / 255f * share
        }
        ct[3] = alpha
        ct[7] = 0f
        return ct
    }

    /**
     * A sprite of the material [color] seen in the sky: the colour is multiplied by [color] and
     * lit by [light] (0xRRGGBB added on top, 0 none); [alpha] is its opacity.
     */
    @JvmStatic
    fun tint(ct: FloatArray, color: Int): FloatArray = tint(ct, color, 0, 1f)

    @JvmStatic
    fun tint(ct: FloatArray, color: Int, light: Int, alpha: Float): FloatArray {
        for (i in 0..2) {
            val shift = 16 - i * 8
            ct[i] = (color shr shift and 0xff) / 255f
            ct[i + 4] = (light shr shift and 0xff) / 255f
        }
        ct[3] = alpha
        ct[7] = 0f
        return ct
    }

    /**
     * A light source: full [color] plus the [light] around it added, opaque.
     */
    /** Multiplies the colour by [color] (0xRRGGBB) at the share [amount] (0 none, 1 all), as [setTint]. */
    @JvmStatic
    fun tint(ct: FloatArray, color: Int, amount: Float): FloatArray = setTint(ct, color, amount)

    /** Turns the colour toward [color] (0xRRGGBB) by [amount] (0 none, 1 all of it), as [setColor]. */
    @JvmStatic
    fun colorize(ct: FloatArray, color: Int, amount: Float): FloatArray = setColor(ct, color, amount)

    /**
     * Brightness [value] from -1 (black) through 0 (as is) to 1 (white): the colour is scaled
     * toward black, or toward white with an offset; alpha is kept.
     */
    @JvmStatic
    fun setBrightness(ct: FloatArray, value: Float): FloatArray {
        val b = value.coerceIn(-1f, 1f)
        for (i in 0..2) {
            ct[i] = 1f - Math.abs(b)
            ct[i + 4] = if (b > 0f) b else 0f
        }
        return ct
    }

    @JvmStatic
    fun glow(ct: FloatArray, color: Int, light: Int): FloatArray = tint(ct, color, light, 1f)

    /**
     * A colour between [low] (t = 0) and [high] (t = 1) as a multiplier, for one vertex of a
     * sprite shaded from top to bottom; [alpha] stays 1.
     */
    @JvmStatic
    fun applyTransform(ct: FloatArray, high: Int, low: Int, t: Float): FloatArray {
        val c = ColorUtils.mix(low, high, t)
        for (i in 0..2) {
            ct[i] = (c shr (16 - i * 8) and 0xff) / 255f
            ct[i + 4] = 0f
        }
        ct[3] = 1f
        ct[7] = 0f
        return ct
    }
}
