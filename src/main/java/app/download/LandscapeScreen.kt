package app.download

import okhttp3.Interceptor
import okhttp3.Response

/**
 * An OkHttp interceptor that names the program in the User-Agent header of every request it sees.
 */
class LandscapeScreen(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("User-Agent", userAgent).build()
        return chain.proceed(request)
    }
}
