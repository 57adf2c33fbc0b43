package yo.lib.mp.model.appdata

import yo.lib.mp.model.YoModel

/**
 * The app data server: files the landscapes load after install (season sprite trees, sprites,
 * water maps), under "http://appdata.<root domain>", so that pointing the root domain at a local
 * server moves it too. On the device they go to "appdata/" in the download
 * folder, with the same relative paths.
 */
object AppdataServer {
    @JvmStatic
    val SERVER_URL: String
        get() = "http://appdata." + YoModel.rootDomain

    /** The folder of the landscapes' files: one subfolder per native landscape. */
    @JvmStatic
    val LANDSCAPE_ROOT_URL: String
        get() = "$SERVER_URL/landscape"

    /**
     * The folder a native landscape keeps its files in: the last part of its id, e.g. "village"
     * for "<vendor>.village".
     */
    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String): String {
        val name = landscapeId.substringAfterLast('.')
        require(name.isNotEmpty()) { "landscape id ends with a dot, id=$landscapeId" }
        return name
    }

    /**
     * The path by which the usage of a landscape file (given as "<landscape folder>/<file>") is
     * recorded in the appdata repository: relative to the landscapes' folder, without slashes
     * at the ends.
     */
    @JvmStatic
    fun buildRelativePathForLandscapeResource(path: String): String {
        val p = path.trim('/')
        require(p.isNotEmpty()) { "empty landscape resource path" }
        return p
    }
}
