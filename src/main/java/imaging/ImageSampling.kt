package imaging

/**
 * The sample sizes an image may be decoded at (BitmapFactory's inSampleSize), and the choice of
 * one for a wanted reduction.
 */
class ImageSampling(private val sizes: IntArray) {
    /**
     * The sample size for reducing an image [scale] times: the largest allowed size not above it,
     * or with [roundUp] the smallest not below it (the largest allowed when none is).
     */
    fun computeSampleSize(scale: Int, roundUp: Boolean): Int {
        if (roundUp) {
            return sizes.firstOrNull { it >= scale } ?: sizes.last()
        }
        return sizes.lastOrNull { it <= scale } ?: sizes.first()
    }

    /** The allowed sample size for a wanted reduction [scale], rounded down (at least the smallest). */
    fun normalize(scale: Int): Int = computeSampleSize(scale, false)

    companion object {
        /** Powers of two from 1 to 32, as decoders honour them. */
        @JvmField
        val DEFAULT = ImageSampling(intArrayOf(1, 2, 4, 8, 16, 32))

        /** The sizes photos are decoded at: [DEFAULT]. */
        @JvmStatic
        val sampleSizes: ImageSampling
            get() = DEFAULT
    }
}
