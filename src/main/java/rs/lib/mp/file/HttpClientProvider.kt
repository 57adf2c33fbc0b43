package rs.lib.mp.file

import core.ContextHolder
import okhttp3.OkHttpClient

/**
 * The program's HTTP client and the folders that downloads go to.
 */
object HttpClientProvider {
    private val okHttpClient by lazy { OkHttpClient() }

    /**
     * A second folder where downloaded files may already stand; null when there is none.
     */
    @JvmStatic
    var extraDir: String? = null

    @JvmStatic
    fun getClient(): OkHttpClient = okHttpClient

    /**
     * The folder that downloads go to; by default "download" in the app's files folder.
     */
    @JvmStatic
    var downloadDir: String? = null

    @JvmStatic
    fun downloadDirPath(): String = downloadDir ?: (ContextHolder.getContext().filesDir.path + "/download")

    @JvmStatic
    fun extraDirPath(): String? = extraDir
}
