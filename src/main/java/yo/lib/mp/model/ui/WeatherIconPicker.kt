package yo.lib.mp.model.ui

import yo.lib.mp.model.weather.MomentWeather

/**
 * Picks the weather icon for a moment's weather: its offset in the native icon set, which holds
 * clear, partly cloudy, mostly cloudy, overcast and unknown, the first three also in a night form.
 */
class WeatherIconPicker {
    fun pickNativeIconOffset(weather: MomentWeather, night: Boolean): Int {
        if (!weather.have) return UNKNOWN
        val offset = when (weather.sky.clouds) {
            "clear", "fair" -> CLEAR
            "partlyCloudy" -> PARTLY_CLOUDY
            "mostlyCloudy" -> MOSTLY_CLOUDY
            "overcast" -> return OVERCAST
            else -> return UNKNOWN
        }
        return if (night) offset + NIGHT_SHIFT else offset
    }

    companion object {
        const val CLEAR = 0
        const val PARTLY_CLOUDY = 1
        const val MOSTLY_CLOUDY = 2
        const val OVERCAST = 3
        const val UNKNOWN = 4
        /** The night forms follow the day forms: clear night is 5. */
        const val NIGHT_SHIFT = 5
    }
}
