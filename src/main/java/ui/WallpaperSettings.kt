package ui

/** The live wallpaper's settings, read by its views and written by WallpaperSettingsActivity. */
object WallpaperSettings {
    /** The wallpaper settings screen is offered. */
    @JvmField
    var enabled = false

    class Switch(var isEnabled: Boolean)
    class Visibility(var isVisible: Boolean)
    class Sound(var volume: Float)

    @JvmField val parallax = Switch(true)
    @JvmField val windowed = Switch(false)
    @JvmField val bottomMonitor = Switch(false)
    @JvmField val weather = Visibility(true)
    @JvmField val sound = Sound(0.5f)

    /** The inspector panel follows "show weather". */
    @JvmField val weatherPanel = weather

    @JvmStatic var isAnimationsEnabled = true
    @JvmStatic var isDarkGlass = false
    @JvmStatic var isDarkStatusBarBackground = true
    @JvmStatic var isCentered = false
    @JvmStatic var isFixPosition = false

    /** The dark glass is drawn as an overlay over the whole landscape. */
    @JvmStatic fun isOverlayEnabled(): Boolean = isDarkGlass

    /** The dark cover under the status bar. */
    @JvmStatic fun isTopCoverEnabled(): Boolean = isDarkStatusBarBackground
}
