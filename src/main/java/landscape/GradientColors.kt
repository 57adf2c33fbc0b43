package landscape

/**
 * A fixed three-stop sky gradient, colours as ARGB ints: [top] of the sky, [middle], and at the
 * [bottom] (the horizon).
 */
data class GradientColors(val top: Int, val middle: Int, val bottom: Int) {
    /** The colour at [t] from 0 (top) to 1 (bottom), mixed channel by channel. */
    fun colorAt(t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        return if (k <= 0.5f) mix(top, middle, k * 2f) else mix(middle, bottom, (k - 0.5f) * 2f)
    }

    private fun mix(a: Int, b: Int, f: Float): Int {
        var out = 0
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val ca = (a ushr shift) and 0xff
            val cb = (b ushr shift) and 0xff
            val c = Math.round(ca + (cb - ca) * f)
            out = out or (c shl shift)
        }
        return out
    }
}
