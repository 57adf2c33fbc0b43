/*
 * Builds OkHttp client builders and fetches a URI as an input stream. createBuilder applies the
 * NetworkConfig timeouts in milliseconds and adds a LandscapeScreen interceptor labelled with the
 * app version name. It can also add a logging interceptor. fromOKHttp uses the client from
 * HttpClientProvider and turns every failure into a logged null return.
 */
package app.download

import android.net.Uri
import core.DebugFlags
import core.Logger
import device.DeviceProfile
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import rs.lib.mp.file.HttpClientProvider

object OkHttpUtil {
    @JvmStatic
    fun createBuilder(log: Boolean = true): OkHttpClient.Builder {
        val b = OkHttpClient.Builder()
        b.connectTimeout(NetworkConfig.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
        b.callTimeout(NetworkConfig.callTimeout.toLong(), TimeUnit.MILLISECONDS)
        b.readTimeout(NetworkConfig.readTimeout.toLong(), TimeUnit.MILLISECONDS)
        b.writeTimeout(NetworkConfig.writeTimeout.toLong(), TimeUnit.MILLISECONDS)

        b.addInterceptor(LandscapeScreen("SkyPanel ${DeviceProfile.getVersionName()} Android"))

        if (log) {
            val logging = HttpLoggingInterceptor()
            // Debug builds log request and response headers only; otherwise the logger is still
            // added, but at level NONE it logs nothing.
            logging.setLevel(if (DebugFlags.isDebug) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE)
            b.addInterceptor(logging)
        }

        return b
    }

    private fun log(text: String, vararg args: Any) {
        Logger.log(String.format("OkHttpUtil: $text", *args))
    }

    fun fromOKHttp(uri: Uri): InputStream? {
        log("fromOKHttp: uri=%s", uri)
        try {
            val client = HttpClientProvider.getClient()
            val request: Request = Request.Builder()
                .url(URL(uri.toString()))
                .build()
            // This check runs after the URL is parsed, so a malformed URI is still logged as an
            // exception while offline.
            if (NetworkStatus.isOffline()) return null
            val response = client.newCall(request).execute()
            if (response == null) {
                log("fromOKHttp: response null")
                return null
            }
            if (!response.isSuccessful) {
                log("fromOKHttp: response code=%d, success=%b", response.code, response.isSuccessful)
                response.close()
                return null
            }
            // On success the response stays open; the caller owns the returned stream and must
            // close it to release the connection.
            return response.body!!.byteStream()
        } catch (e: MalformedURLException) {
            Logger.logException(e)
        } catch (e: IOException) {
            Logger.logException(e)
        }

        return null
    }
}
