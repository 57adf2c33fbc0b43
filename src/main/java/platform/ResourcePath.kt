package platform

/**
 * Where a bundled resource lives: a path relative to the app's assets, or a full "scheme://" or
 * file path. [uri] is the form that TextFileReader opens.
 */
class ResourcePath(val path: String) {
    val uri: String
        get() = if (path.contains("://") || path.startsWith("/")) path else "assets://$path"

    override fun toString(): String = uri
}
