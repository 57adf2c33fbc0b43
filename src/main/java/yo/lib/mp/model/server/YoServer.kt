package yo.lib.mp.model.server

import java.net.URI
import yo.lib.mp.model.YoModel

/** The program's own server (YoModel.rootDomain) and the links into the app it hands out. */
class YoServer {
    /** A link of the server that the app handles itself (https://<root domain>/app/...). */
    fun isAppUrl(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            return false
        }
        val host = uri.host ?: return false
        // the root domain may carry a port (host:port), which a URL's host leaves out
        val domain = YoModel.rootDomain.substringBefore(':')
        return (host == domain || host.endsWith(".$domain")) && (uri.path ?: "").startsWith("/app")
    }

    companion object {
        @JvmField
        val INSTANCE = YoServer()

        private var serverName = "android1"

        /** The server host's first name (<name>.<root domain>); the debug menu may change it. */
        @JvmStatic
        fun getServerName(): String = serverName

        @JvmStatic
        fun setServerName(value: String) {
            serverName = value
        }
    }
}
