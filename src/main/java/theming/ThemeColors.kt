package theming

/** Colours resolved from a theme: accent, background and text, and the text colour of its night variant. */
class ThemeColors(
    @JvmField val accentColor: Int,
    @JvmField val backgroundColor: Int,
    @JvmField val textColor: Int,
    @JvmField val dayNightTextColor: Int
)
