package f5

/** What the platform build lets the app do. */
object PlatformFlags {
    /** Weather is kept in the on-disk cache, so a widget shows the cached weather at once. */
    @JvmField
    var cacheEnabled = true
}
