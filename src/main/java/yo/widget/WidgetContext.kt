package yo.widget

/**
 * A widget's look: its colour theme and the colours that go with it.
 */
class WidgetContext {
    /** The colour themes a widget can have. */
    enum class ColorTheme {
        /** Colours the user picked. */
        THEME_CUSTOM
    }
}
