package yo.lib.mp.gl.sound

/**
 * Rules the landscape's sounds share.
 */
object Scene {
    /**
     * Loudness of night sounds (crickets) by sun elevation in degrees: silent (NaN) while the sun
     * is more than 6 degrees up, rising linearly to full volume at 6 degrees below the horizon.
     * An unknown elevation counts as night.
     */
    @JvmStatic
    fun volumeForSunHeight(sunHeight: Double): Float {
        if (sunHeight.isNaN()) return 1f
        if (sunHeight > 6.0) return Float.NaN
        return ((6.0 - sunHeight) / 12.0).coerceIn(0.0, 1.0).toFloat()
    }
}
