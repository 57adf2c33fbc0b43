package rs.lib.mp.pixi

/**
 * Scale of a screen density against the 160 dpi baseline.
 */
object DpiScale {
    @JvmStatic
    fun fromDpi(dpi: Int): Float = dpi / 160f
}
