package yo.lib.mp.model.weather

/**
 * The sky part of a moment's weather, read from its clouds (percent).
 */
class MomentSky(private val weather: MomentWeather) {
    /**
     * How far the sky has gone from broken clouds to overcast: 0 up to 60% clouds, 1 at 100%,
     * in a straight line between.
     */
    val overcastTransitionPhase: Float
        get() = ((weather.clouds - 60f) / 40f).coerceIn(0f, 1f)
}
