package widgetview

import yo.widget.WidgetContext
import yo.widget.WidgetSettingsRecord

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

    @JvmField
    var textColor: Int = 0xFFFFFF

    @JvmField
    var backgroundColor: Int = 0x000000

    @JvmField
    var backgroundAlpha: Float = 0.4f

    @JvmField
    var roundedCorners = true

    @JvmField
    var bold = false

    @JvmField
    var configButtonHidden = false

    @JvmField
    var weatherEnabled = true

    /** The Android id of the widget drawn. */
    @JvmField
    var widgetId = 0

    companion object {
        /** The state of a widget of [record] in the look [context]: its text colour on its see-through background. */
        @JvmStatic
        fun createStyle(context: WidgetContext, record: WidgetSettingsRecord?): ForecastViewBinder = ForecastViewBinder().also {
            it.textColor = context.textColor
            it.baseColor = context.textColor
            if (context.themeMode == WidgetContext.ThemeMode.THEME_DEVICE) it.theme = WidgetContext.ColorTheme.THEME_DEVICE
            it.widgetId = record?.appWidgetId ?: 0
            val rgb = context.textColor
            it.dark = ((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000 > 127
            it.brightness = if (it.dark) 0f else 1f
            it.backgroundColor = context.backgroundColor
            it.backgroundAlpha = context.backgroundAlpha
            (record?.overrides?.get("backgroundColor") as? Int)?.let { c -> it.backgroundColor = c }
        }

        @JvmStatic
        fun createState(context: WidgetContext, record: WidgetSettingsRecord?): ForecastViewBinder = createStyle(context, record)
    }
}
