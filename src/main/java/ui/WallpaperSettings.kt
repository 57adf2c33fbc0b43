package ui

/** The wallpaper settings screen is offered. */
object WallpaperSettings {
    @JvmField
    var enabled = false
}
