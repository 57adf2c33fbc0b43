package colors

import widgetview.ForecastViewBinder

/** The colours of a widget that shows a forecast. */
object ForecastColors {
    class Palette(@JvmField val backgroundColor: Int, @JvmField val backgroundAlpha: Float)

    /** A forecast needs a more opaque background to stay readable; [withForecast] raises the alpha. */
    @JvmStatic
    fun forState(state: ForecastViewBinder, withForecast: Boolean): Palette =
        Palette(state.backgroundColor, if (withForecast) maxOf(state.backgroundAlpha, 0.6f) else state.backgroundAlpha)
}
