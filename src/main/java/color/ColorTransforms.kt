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
