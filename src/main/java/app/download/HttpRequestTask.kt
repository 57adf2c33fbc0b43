package app.download

import core.Logger
import config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * One HTTP GET of a url on the shared client. The call runs off the main thread; a success status
 * hands the response to onResponse there, then the task finishes on the main thread. A failure
 * status or an I/O error finishes it with an error.
 */
abstract class HttpRequestTask(val url: String) : Task() {
    var headers: Map<String, String>? = null
    var manual = false
    var requestOptions: CacheControl? = null
    var processor: ByteProcessor? = null

    var responseCode = 0
        private set
    var responseHeaders: Headers? = null
        private set

    private var scope: CoroutineScope? = null

    /**
     * Reads the successful response; called off the main thread, before the task finishes.
     */
    protected abstract fun onResponse(response: Response)

    override fun isManual(): Boolean = true

    override fun doRun() {
        AppEventHub.onDownload(url, javaClass.simpleName)
        if (InternetLock.isLocked()) {
            val error = RsError("internetAccessLocked", AppConfig.translate("Update error"))
            error.internalDetails = "InternetLock activated"
            errorFinish(error)
            return
        }
        val builder = Request.Builder().url(url)
        headers?.forEach { (k, v) -> builder.addHeader(k, v) }
        if (manual) builder.addHeader("manual", "true")
        requestOptions?.let { builder.cacheControl(it) }
        val request = builder.build()
        val s = CoroutineScope(Dispatchers.Main)
        scope = s
        s.launch {
            val error = withContext(Dispatchers.IO) {
                try {
                    HttpClientProvider.getClient().newCall(request).execute().use { response ->
                        responseCode = response.code
                        responseHeaders = response.headers
                        if (!response.isSuccessful) {
                            RsError("loadError", AppConfig.translate("Network error"), "url=$url, code=${response.code}")
                        } else {
                            onResponse(response)
                            null
                        }
                    }
                } catch (e: java.io.IOException) {
                    Logger.i("HttpRequest", "error=$e, url=$url")
                    val type = if (NetworkStatus.isConnected()) "loadError" else "noConnection"
                    RsError(type, AppConfig.translate(if (type == "noConnection") "No connection" else "Network error"), "url=$url, $e")
                }
            }
            if (isFinished) return@launch
            if (error != null) errorFinish(error) else done()
        }
    }

    override fun doFinish(e: TaskEvent) {
        scope?.cancel()
        scope = null
    }
}
