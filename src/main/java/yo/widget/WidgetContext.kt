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

    /** The colour themes a widget can have. */
    enum class ColorTheme {
        /** Colours the user picked. */
        THEME_CUSTOM
    }
}
