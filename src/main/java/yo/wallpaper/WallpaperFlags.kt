package yo.wallpaper

/** The live wallpaper is offered. */
object WallpaperFlags {
    @JvmField
    var enabled = false
}
