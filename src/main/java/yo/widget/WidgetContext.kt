package yo.widget

/**
 * A widget's look: its colour theme and the colours that go with it.
 */
class WidgetContext {
    /** Where the colours come from: the app's theme or the device's (Material You) one. */
    enum class ThemeMode {
        THEME_APP,
        THEME_DEVICE
    }

    @JvmField
    var themeMode = ThemeMode.THEME_APP

    /** The text colour (RGB) under the app's theme. */
    @JvmField
    var textColor = 0xFFFFFF

    /** The background colour (RGB) and its opacity (0..1). */
    @JvmField
    var backgroundColor = 0x02192E
    var backgroundAlpha = 0.4f

    /** The weather icon set: "shape", "color" or "colorBright". */
    var iconSet = "shape"

    @JvmField
    var theme = ThemeType.THEME_DARK

    /** The theme presets of the theme editor; [id] is kept with the widget. */
    enum class ThemeType(@JvmField val id: String) {
        THEME_DARK("dark"),
        THEME_DARK_COLOR("darkColor"),
        THEME_LIGHT("light"),
        THEME_DEVICE("device"),
        THEME_CUSTOM("custom")
    }

    /** The colour themes a widget can have. */
    enum class ColorTheme {
        /** Colours the user picked. */
        THEME_CUSTOM,

        /** The device's (Material You) colours. */
        THEME_DEVICE
    }

    /** Per-widget records with overrides of this look, by widget id. */
    @JvmField
    val records = HashMap<Int, WidgetSettingsRecord>()

    fun findRecord(widgetId: Int): WidgetSettingsRecord? = records[widgetId]
}
