package widgetview

import yo.widget.WidgetContext

/**
 * The state a widget view is drawn from: its theme, base colour, whether it is dark, and the
 * brightness (0..1) of its background.
 */
class ForecastViewBinder {
    @JvmField
    var theme: WidgetContext.ColorTheme? = null

    @JvmField
    var baseColor: Int = 0

    @JvmField
    var dark: Boolean = false

    @JvmField
    var brightness: Float = 1f
}
