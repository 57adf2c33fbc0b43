package yo.lib.mp.model.ui

import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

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

    /** The frame of the weather icon sheet (WeatherIcon) for the weather, by day or by night. */
    fun pickForDayTime(weather: MomentWeather, dayTime: Boolean): Int {
        if (!weather.have) return WeatherIcon.UNSUPPORTED
        if (weather.sky.thunderstorm.have()) return WeatherIcon.THUNDERSTORM
        val p = weather.sky.precipitation
        val frame = when (p.mode) {
            "rain" -> WeatherIcon.RAIN
            "snow" -> WeatherIcon.SNOW
            "hail" -> return WeatherIcon.HAIL
            else -> when (weather.sky.clouds) {
                "clear", "fair" -> if (dayTime) WeatherIcon.CLEAR else WeatherIcon.CLEAR_NIGHT
                "partlyCloudy" -> if (dayTime) WeatherIcon.PARTLY_CLOUDY else WeatherIcon.PARTLY_CLOUDY_NIGHT
                "mostlyCloudy" -> if (dayTime) WeatherIcon.MOSTLY_CLOUDY else WeatherIcon.MOSTLY_CLOUDY_NIGHT
                "overcast" -> WeatherIcon.OVERCAST
                else -> WeatherIcon.UNSUPPORTED
            }
        }
        return WeatherIcon.pickFrameIndexForIntensity(frame, p.intensity ?: "regular")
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
