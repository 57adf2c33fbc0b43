package yo.lib.mp.model.location.weather

/**
 * Which parts of a location's weather changed since the last apply(): the current weather, the
 * forecast.
 */
class LocationWeatherDelta {
    private var current = false

    @JvmField
    var forecast = false

    fun getCurrent(): Boolean = current

    fun setCurrent(value: Boolean) {
        current = value
    }
}
