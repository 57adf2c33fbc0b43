package thumbnail

/** Thumbnails of the landscapes that ship with the app, read from the assets. */
object NativeThumbnailResolver {
    fun resolve(landscapeId: String): String =
        "file:///android_asset/landscape/thumbnail/" + landscapeId.removePrefix("com.yowindow.") + ".jpg"
}
