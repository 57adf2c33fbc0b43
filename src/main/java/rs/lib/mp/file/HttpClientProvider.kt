package rs.lib.mp.file

import core.ContextHolder
import java.net.InetAddress
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The program's HTTP client and the folders that downloads go to.
 */
object HttpClientProvider {
    private var okHttpClient: OkHttpClient? = null

    /**
     * A second folder where downloaded files may already stand; null when there is none.
     */
    @JvmStatic
    var extraDir: String? = null

    /**
     * When set (e.g. "yo.local"), host names equal to it or ending in "." + it resolve to this
     * machine (127.0.0.1) without DNS, so "landscape.<root domain>" reaches a local server; https
     * requests to them go out as plain http, which is all the local server speaks. Off
     * (null) by default.
     */
    @JvmStatic
    var localRootDomain: String? = null
        @Synchronized set(value) {
            field = value
            okHttpClient = null
        }

    @JvmStatic
    @Synchronized
    fun getClient(): OkHttpClient = okHttpClient ?: buildClient().also { okHttpClient = it }

    private fun buildClient(): OkHttpClient {
        val domain = localRootDomain ?: return OkHttpClient()
        val dns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                if (hostname == domain || hostname.endsWith(".$domain")) listOf(InetAddress.getLoopbackAddress())
                else Dns.SYSTEM.lookup(hostname)
        }
        // The local server speaks plain HTTP, so https requests to it go out as http.
        val plainHttp = Interceptor { chain ->
            val request = chain.request()
            val host = request.url.host
            if (request.url.isHttps && (host == domain || host.endsWith(".$domain"))) {
                chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").build()).build())
            } else {
                chain.proceed(request)
            }
        }
        return OkHttpClient.Builder().dns(dns).addInterceptor(plainHttp).build()
    }

    /**
     * The folder that downloads go to; by default "download" in the app's files folder.
     */
    @JvmStatic
    var downloadDir: String? = null

    @JvmStatic
    fun downloadDirPath(): String = downloadDir ?: (ContextHolder.getContext().filesDir.path + "/download")

    @JvmStatic
    fun extraDirPath(): String? = extraDir

    /** The root that landscape files are downloaded under (see [downloadDirPath]). */
    val localRoot: String
        get() = downloadDirPath()

    /** The second root where landscape files may already stand (see [extraDir]); null when none. */
    val remoteRoot: String?
        get() = extraDir
}
