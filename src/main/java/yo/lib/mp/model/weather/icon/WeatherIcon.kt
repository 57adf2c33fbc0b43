package yo.lib.mp.model.weather.icon

/**
 * The frames of the weather icon sheet ("weather_icons_large"), in order: the sky by cloudiness
 * (day and night), precipitation by kind and intensity, then the clouds drawn over precipitation.
 */
object WeatherIcon {
    const val UNSUPPORTED = -2

    const val CLEAR = 0
    const val CLEAR_NIGHT = 1
    const val PARTLY_CLOUDY = 2
    const val PARTLY_CLOUDY_NIGHT = 3
    const val MOSTLY_CLOUDY = 4
    const val MOSTLY_CLOUDY_NIGHT = 5
    const val OVERCAST = 6
    const val RAIN_LIGHT = 7
    const val RAIN = 8
    const val RAIN_HEAVY = 9
    const val SNOW_LIGHT = 10
    const val SNOW = 11
    const val SNOW_HEAVY = 12
    const val HAIL = 13
    const val THUNDERSTORM = 14
    const val PRECIPITATION_CLOUD = 15
    const val THUNDERSTORM_CLOUD = 16

    private val INTENSITIES = arrayOf("light", "regular", "heavy")

    @JvmStatic
    fun isPrecipitation(i: Int): Boolean = i in RAIN_LIGHT..THUNDERSTORM

    /** The intensity a frame shows: "light", "regular" or "heavy"; "" for no precipitation. */
    @JvmStatic
    fun findPrecipitationIntensity(i: Int): String = when (i) {
        in RAIN_LIGHT..RAIN_HEAVY -> INTENSITIES[i - RAIN_LIGHT]
        in SNOW_LIGHT..SNOW_HEAVY -> INTENSITIES[i - SNOW_LIGHT]
        HAIL, THUNDERSTORM -> "regular"
        else -> ""
    }

    /** The rain or snow frame of [i]'s kind with the given intensity; other frames stay as they are. */
    @JvmStatic
    fun pickFrameIndexForIntensity(i: Int, intensity: String): Int {
        val k = INTENSITIES.indexOf(intensity)
        if (k == -1) return i
        return when (i) {
            in RAIN_LIGHT..RAIN_HEAVY -> RAIN_LIGHT + k
            in SNOW_LIGHT..SNOW_HEAVY -> SNOW_LIGHT + k
            else -> i
        }
    }

    /**
     * The alpha of a precipitation icon for a precipitation chance (0..1): an unlikely one is
     * drawn faint, from 0.3 at no chance to 1 when certain; an unknown (NaN) chance draws opaque.
     */
    @JvmStatic
    fun computePrecipitationChanceAlpha(chance: Float): Float {
        if (chance.isNaN()) return 1f
        return (0.3f + 0.7f * chance).coerceIn(0.3f, 1f)
    }
}
