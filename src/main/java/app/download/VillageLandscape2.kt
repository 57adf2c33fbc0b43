package app.download

import core.Logger

/**
 * The log of outgoing HTTP requests: one line per request with the url, the task that asked, whether
 * the user asked for it, and where the task was built.
 */
object VillageLandscape2 {
    @JvmStatic
    fun logRequest(url: String, constructionStack: Exception?, taskName: String?, manual: Boolean) {
        val origin = constructionStack?.stackTrace?.firstOrNull { !it.className.startsWith("app.download.") }
        Logger.d("HttpRequest", "url=$url, task=$taskName, manual=$manual, from=$origin")
    }
}
