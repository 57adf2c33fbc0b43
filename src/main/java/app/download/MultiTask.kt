package app.download

import okhttp3.CacheControl
import okhttp3.Headers
import rs.lib.mp.task.Task

/**
 * A task that gets one url through its child request tasks: it holds the request settings they
 * copy (headers, manual, cache control, byte processor) and the response they copy back.
 */
open class MultiTask(val url: String) : Task() {
    /** Extra request headers. */
    var headers: Map<String, String>? = null

    /** True when the user asked for the request (sent as the "manual" header). */
    var manual = false

    /** How the request may use caches; null sends no Cache-Control. */
    var requestOptions: CacheControl? = null

    /** Receives the body bytes once they are read. */
    var processor: ByteProcessor? = null

    var responseCode = 0
    var responseHeaders: Headers? = null
    var resultBytes: ByteArray? = null
}
