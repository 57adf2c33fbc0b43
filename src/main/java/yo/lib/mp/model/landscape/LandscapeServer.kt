package yo.lib.mp.model.landscape

import core.ContextHolder
import yo.lib.mp.model.YoModel

/**
 * The landscape server: remote landscapes have ids of the form
 * "http://landscape.<root domain>/l/<short id>", their files lie under that url, and a copy of
 * them is kept on the device in a cache folder of its own per short id.
 */
object LandscapeServer {
    /** The root of the landscapes' cache; the app's files folder unless set (e.g. by tests). */
    @JvmStatic
    var cacheRoot: String? = null

    private val baseUrl: String
        get() = "http://landscape." + YoModel.rootDomain + "/l"

    @JvmStatic
    val LANDSCAPE_BASE_URL: String
        get() = baseUrl

    /** A link to a landscape of the server (http or https), e.g. shared by a user. */
    @JvmStatic
    fun isLandscapeUrl(url: String): Boolean = url.replaceFirst("https://", "http://").startsWith("$baseUrl/")

    /** A link to a landscape's comments: the comment comes after '#'. */
    @JvmStatic
    fun isLandscapeCommentoUrl(url: String): Boolean = isLandscapeUrl(url) && url.contains("#comment")

    @JvmStatic
    fun getShortId(landscapeId: String): String = parseShortId(landscapeId)

    /** The short id of a remote landscape id (its last path segment); other ids stay as they are. */
    @JvmStatic
    fun parseShortId(landscapeId: String): String {
        val path = landscapeId.substringBefore('?').trimEnd('/')
        val i = path.indexOf("/l/")
        return if (i == -1) landscapeId else path.substring(i + 3).substringBefore('/')
    }

    /** The folder on the device holding the downloaded server landscapes, one folder per short id. */
    @JvmStatic
    fun getCachePath(): String = cacheRoot ?: (ContextHolder.getContext().filesDir.path + "/landscape_cache")

    /** The folder on the device holding the files of the landscape with this short id. */
    @JvmStatic
    fun resolveCachePath(shortId: String): String {
        val root = cacheRoot ?: (ContextHolder.getContext().filesDir.path + "/landscape_cache")
        return "$root/$shortId"
    }

    /** The id of the server landscape with this short id. */
    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String = "$baseUrl/$shortId"

    /** The url of a file of the landscape with this short id on the server. */
    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String?): String? = shortId?.let { resolvePhotoFileUrl(it, "thumbnail.jpg") }

    fun resolvePhotoFileUrl(shortId: String, fileName: String): String = "$baseUrl/$shortId/$fileName"

    /** A task that downloads the landscape's file [fileName] into the landscape's cache folder (kept when it is there already). */
    fun createFileDownloadTask(landscapeId: String, fileName: String): rs.lib.mp.file.FileDownloadTask {
        val shortId = parseShortId(landscapeId)
        val task = rs.lib.mp.file.FileDownloadTask(resolvePhotoFileUrl(shortId, fileName), rs.lib.mp.file.LocalFile(resolveCachePath(shortId)))
        task.setBuilder {
            object : rs.lib.mp.file.ZipTaskBase() {
                override fun checkExisting(): Boolean = java.io.File(resolveCachePath(shortId), fileName).exists()

                override fun onDownloadTaskFinish() {
                    // the download lands in the landscape's cache folder, where the file belongs
                }
            }
        }
        return task
    }
}
