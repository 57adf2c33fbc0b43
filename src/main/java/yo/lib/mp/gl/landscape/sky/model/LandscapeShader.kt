package yo.lib.mp.gl.landscape.sky.model

/**
 * The landscape's lighting rules as its shader applies them.
 */
class LandscapeShader {
    /** Pixels of the sky texture per screen pixel: positions handed in are divided by it. */
    private var scale = 1f
    private val offset = floatArrayOf(0f, 0f)
    /** From where (top) to where (bottom) the sky fades into the horizon colour, in shader pixels. */
    private val horizonRange = floatArrayOf(-1f, -1f)
    private var horizonY = -1f
    private var pixelScale = 1f

    fun getScale(): Float = scale

    fun setScale(value: Float) {
        require(value > 0f) { "scale must be positive, scale=$value" }
        scale = value
    }

    fun setOffset(x: Float, y: Float) {
        offset[0] = x
        offset[1] = y
    }

    fun getOffset(): FloatArray = offset

    fun setHorizonRange(top: Float, bottom: Float) {
        horizonRange[0] = minOf(top, bottom)
        horizonRange[1] = maxOf(top, bottom)
    }

    fun getHorizonRange(): FloatArray = horizonRange

    fun setHorizonY(y: Float) {
        horizonY = y
    }

    fun getHorizonY(): Float = horizonY

    fun setPixelScale(value: Float) {
        pixelScale = value
    }

    fun getPixelScale(): Float = pixelScale

    /**
     * How much of the horizon colour shows at shader row [y]: 0 above the range, 1 at and below
     * its bottom, linear in between.
     */
    fun horizonMix(y: Float): Float {
        val top = horizonRange[0]
        val bottom = horizonRange[1]
        if (top < 0f || bottom < 0f) return 0f
        if (bottom <= top) return if (y >= bottom) 1f else 0f
        return ((y - top) / (bottom - top)).coerceIn(0f, 1f)
    }

    companion object {
        /**
         * The share of a light of [level] (0..1) that a lit thing adds to its colour: it rises
         * steeply for weak lights and saturates at a half, so a bright light never washes a
         * sprite out.
         */
        @JvmStatic
        fun lightFactor(level: Float): Float {
            val l = level.coerceIn(0f, 1f)
            return 0.5f * (1f - (1f - l) * (1f - l))
        }
    }
}
