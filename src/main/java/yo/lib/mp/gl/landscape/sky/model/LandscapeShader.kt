package yo.lib.mp.gl.landscape.sky.model

/**
 * The landscape's lighting rules as its shader applies them.
 */
class LandscapeShader {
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
