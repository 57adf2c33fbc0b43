/*
 * Runs one HTTP request as a batch: on init it adds a single child request task that copies this
 * batch's headers, manual flag, request options and processor, and the child's response code,
 * headers and body bytes are copied back onto this batch and passed to the processor.
 */
package app.download

import okhttp3.Response

class HttpDownloadBatch(url: String): MultiTask(url) {
    override fun doInit() {
        val item = BatchDownloadItem(this, url)
        item.headers = headers
        item.manual = manual
        item.requestOptions = requestOptions
        item.processor = processor
        add(item)
    }
    class BatchDownloadItem constructor(private val host: MultiTask, url: String): HttpRequestTask(url) {
        override fun onResponse(response: Response) {
            host.responseCode = responseCode
            host.responseHeaders = responseHeaders
            // The whole body is read into memory; if the response has no body, resultBytes becomes
            // null and the processor is not called.
            host.resultBytes = response.body?.byteStream()?.let { it.readBytes() };
            host.resultBytes?.let { processor?.process(it) }
        }
    }
}
