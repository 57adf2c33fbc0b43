package color

import kotlin.math.roundToInt

/**
 * Arithmetic on colours packed as Int 0xAARRGGBB.
 */
object ColorUtils {
    /** A flicker of depth [amount] at [frequency] (radians per second) over [time] s: 1 - amount .. 1. */
    @JvmStatic
    fun pulse(time: Float, frequency: Float, amount: Float): Float =
        1f - amount * (0.5f + 0.5f * kotlin.math.sin(time * frequency))

    /** How bright [rgb] is, 0..1 (its luma). */
    @JvmStatic
    fun brightness(rgb: Int): Float = luma(rgb)

    /** The colour of red, green and blue parts 0..1, as 0xRRGGBB. */
    @JvmStatic
    fun rgb(r: Float, g: Float, b: Float): Int =
        ((r * 255f).roundToInt() shl 16) or ((g * 255f).roundToInt() shl 8) or (b * 255f).roundToInt()

    /** The colour a fraction [t] of the way from [from] to [to], each channel rounded. */
    @JvmStatic
    fun mix(from: Int, to: Int, t: Float): Int {
        var result = 0
        for (shift in 0..24 step 8) {
            val a = (from ushr shift) and 0xff
            val b = (to ushr shift) and 0xff
            result = result or ((a + (b - a) * t).roundToInt().coerceIn(0, 255) shl shift)
        }
        return result
    }

    /**
     * Moves the red, green and blue channels toward white by [amount] (0..1) of their distance to
     * 255, or toward black when [amount] is negative (-1 gives black); alpha is kept.
     */
    @JvmStatic
    fun adjustBrightness(color: Int, amount: Float): Int {
        val a = amount.coerceIn(-1f, 1f)
        var result = color and -0x1000000
        for (shift in 0..16 step 8) {
            val c = (color ushr shift) and 0xff
            val v = if (a >= 0) c + (255 - c) * a else c * (1 + a)
            result = result or (v.roundToInt().coerceIn(0, 255) shl shift)
        }
        return result
    }

    /** Takes the 0xRRGGBB [color] apart into hue, saturation and lightness (HSL) in [out]. */
    @JvmStatic
    fun decompose(color: Int, out: ColorTransform) {
        val r = (color shr 16 and 0xff) / 255f
        val g = (color shr 8 and 0xff) / 255f
        val b = (color and 0xff) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val l = (max + min) / 2f
        val d = max - min
        if (d == 0f) {
            out.set(0f, 0f, l)
            return
        }
        val s = if (l > 0.5f) d / (2f - max - min) else d / (max + min)
        var h = when (max) {
            r -> (g - b) / d + (if (g < b) 6f else 0f)
            g -> (b - r) / d + 2f
            else -> (r - g) / d + 4f
        }
        h *= 60f
        out.set(h, s, l)
    }

    /** [rgb] (0xRRGGBB) with [amount] (0..1) in the top byte: a colour and its share, as ColorTransforms.applyTint takes it. */
    @JvmStatic
    fun mix(rgb: Int, amount: Float): Int = toArgb(rgb, amount)

    /** [rgb] with [alpha] (0..1) as its top byte. */
    @JvmStatic
    fun toArgb(rgb: Int, alpha: Float): Int =
        ((alpha.coerceIn(0f, 1f) * 255).roundToInt() shl 24) or (rgb and 0xffffff)

    /** Perceived brightness of [rgb], 0..1 (Rec. 601 weights). */
    @JvmStatic
    fun luma(rgb: Int): Float =
        ((rgb shr 16 and 0xff) * 0.299f + (rgb shr 8 and 0xff) * 0.587f + (rgb and 0xff) * 0.114f) / 255f

    /** Each channel of [rgb] times [factor], clamped. */
    @JvmStatic
    fun multiply(rgb: Int, factor: Float): Int {
        var result = 0
        for (shift in 0..16 step 8) {
            result = result or (((rgb shr shift and 0xff) * factor).roundToInt().coerceIn(0, 255) shl shift)
        }
        return result
    }

    /** Half [a] and half [b] (0xRRGGBB): a colour seen through an even veil of another. */
    @JvmStatic
    fun blend(a: Int, b: Int): Int = mix(a and 0xffffff, b and 0xffffff, 0.5f)

    /** An opaque ARGB colour from an RGB one. */
    fun rgbToArgb(rgb: Int): Int = rgb or -0x1000000
}
