package yo.lib.mp.model.ui

import yo.lib.mp.model.weather.MomentWeather

/**
 * Picks the weather icon for a moment's weather: its offset in the native icon set, which holds
 * clear, partly cloudy, mostly cloudy, overcast and unknown, the first three also in a night form.
 */
class WeatherIconPicker {
    fun pickNativeIconOffset(weather: MomentWeather, night: Boolean): Int {
        if (!weather.have) return UNKNOWN
        val offset = when {
            weather.clouds < 20 -> CLEAR
            weather.clouds < 50 -> PARTLY_CLOUDY
            weather.clouds < 85 -> MOSTLY_CLOUDY
            else -> return OVERCAST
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
