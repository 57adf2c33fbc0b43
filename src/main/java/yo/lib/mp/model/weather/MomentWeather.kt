package yo.lib.mp.model.weather

/**
 * The weather of a moment: temperature (deg C), wind speed (m/s), and the sky (clouds and
 * precipitation). Unknown values are NaN / null.
 */
class MomentWeather {
    val temperature = Value()
    val wind = Wind()
    val sky = Sky()

    /** A measured value, NaN while unknown. */
    class Value {
        private var value = Float.NaN
        fun getValue(): Float = value
        fun setValue(v: Float) {
            value = v
        }
    }

    class Wind {
        val speed = Value()
    }

    class Sky {
        val precipitation = Precipitation()
        /** "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast" or null when unknown. */
        var clouds: String? = null
        val isOvercast: Boolean get() = clouds == "overcast"
    }

    class Precipitation {
        /** "rain", "snow", "hail" or null for none. */
        var mode: String? = null
        /** "light", "regular" or "heavy"; null without precipitation. */
        var intensity: String? = null

        fun isRain(): Boolean = mode == "rain"
        fun isHail(): Boolean = mode == "hail"
    }
}
