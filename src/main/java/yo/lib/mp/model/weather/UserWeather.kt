package yo.lib.mp.model.weather

import config.AppConfig

/** The weather the user reported (by id: a sky such as "overcast" or a precipitation such as "rain"). */
class UserWeather {
    var weatherId: String? = null

    companion object {
        private val descriptions = mapOf(
            "clear" to "Clear", "fair" to "Fair", "partlyCloudy" to "Partly cloudy",
            "mostlyCloudy" to "Mostly cloudy", "overcast" to "Overcast",
            "rain" to "Rain", "snow" to "Snow", "hail" to "Hail"
        )

        fun getDescriptionForId(id: String): String = AppConfig.translate(descriptions[id] ?: id)

        /** The provider's weather shows what the user reported. */
        fun isIdMatchingWeather(id: String, weather: MomentWeather): Boolean {
            val precipitation = weather.sky.precipitation
            return when (id) {
                "rain", "snow", "hail" -> precipitation.mode == id
                else -> !precipitation.have() && weather.sky.clouds == id
            }
        }
    }
}
