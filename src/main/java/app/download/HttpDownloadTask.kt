/*
 * Downloads a URL into a directory on a main-thread coroutine scope, writing to a ".download"
 * temporary file and renaming it to the URL's last path segment when complete. doStart and doRetry
 * create a fresh scope and then call startDownload, and doFinish cancels that scope. Blocking file
 * and network work runs on the IO dispatcher, and progress is reported on the main thread after
 * each chunk. Any exception thrown inside the download coroutine goes to a handler that finishes
 * the task with a network or no-connection error.
 */
package app.download

import android.net.Uri
import analytics.Analytics
import config.AppConfig
import core.DebugFlags
import core.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.HashMap
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.lib.mp.RsError
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.TaskEvent

/**
 * destinationPath is treated as a directory, because the file name is taken from the URL.
 */
class HttpDownloadTask(url: String, destinationPath: String): UrlTask(url, destinationPath) {
    private var request: Request? = null
    /**
     * The scope is null between runs, so launch is skipped and job stays null if startDownload
     * runs without a scope.
     */
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    companion object

    /**
     * Cancelling the scope also cancels the launched job, and both fields are cleared so a retry
     * starts from a new scope.
     */
    private fun cancelScope() {
        scope?.cancel()
        job = null
        scope = null
    }

    override fun doFinish(e: TaskEvent) {
        cancelScope()
    }

    private fun reportSuccess() {
        // resultFile is assigned just before this is called, so the check holds on the normal
        // path.
        val file = checkNotNull(resultFile)
        Logger.i("HttpDownload", "Download success, file path=${file.path}, exists=${file.exists()}")
        done()
    }

    private fun startDownload(manual: Boolean) {
        // This check runs before any coroutine is launched, so a locked network finishes the task
        // with an error at once.
        if (InternetLock.isLocked()) {
            val error = RsError("internetAccessLocked", AppConfig.translate("Update error"))
            error.internalDetails = "InternetLock activated"
            errorFinish(error)
            return
        }
        // Exceptions such as the IOException for a failed response code, file errors and a failed
        // checkNotNull all end up here and finish the task with an error.
        val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                val url = url
                Logger.i("HttpDownload", "onDownloadError(), error=${exception}, uri=${url}")
                var message = AppConfig.translate("Network error")
                var type = "loadError"
                // The error type depends on connectivity at failure time, for example
                // "noConnection" when offline and "loadError" otherwise.
                if (!NetworkStatus.isConnected()) {
                    message = AppConfig.translate("No connection");
                    type = "noConnection"
                }
                val error = RsError(type, this@HttpDownloadTask.error, message);
                error.internalDetails = "url=${url}"
                errorFinish(error)
            }
        }
        job = scope?.launch(exceptionHandler) {
            val destinationFile = File(destinationPath)
            var finalFile: File
            var tempFile: File
            // The download goes to a temporary file that is renamed once complete
            withContext(Dispatchers.IO) {
                destinationFile.mkdirs()
                val remotePath = Uri.parse(url)
                finalFile = File(destinationFile, checkNotNull(remotePath.lastPathSegment))
                tempFile = File(destinationFile, finalFile.name + ".download")
                // Removes a partial file left by an earlier attempt.
                if (tempFile.exists()) {
                    tempFile.delete()
                }

            }


            Analytics.logEvent("download_file", HashMap<String, String>().apply { put("name", finalFile.name) })
            Logger.i("HttpDownload", "download_file, path=${finalFile.path}")

            VillageLandscape2.logRequest(url, constructionStack, name, manual)
            val requestBuilder = Request.Builder().url(url).addHeader("Cache-Control", "no-cache")
            // The "manual" header is added only when the download was started with manual set.
            if (manual) {
                requestBuilder.addHeader("manual", "true")
            }
            val r = requestBuilder.build()
            request = r

            withContext(Dispatchers.IO) {
                Logger.i("HttpDownload", "performing request ${url}")
                val response = HttpClientProvider.getClient().newCall(r).execute()
                Logger.i("HttpDownload", "performing response=${response} ${url}")
                // A non-success status is thrown as an IOException, which the exception handler
                // turns into an error finish.
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Error response code ${response.code}")
                }
                // With no body, the temporary file is never created, so the later rename fails and
                // the task finishes with a save error.
                val responseBody = response.body ?: return@withContext
                val count = responseBody.contentLength()
                val source = responseBody.source()
                val sync = tempFile.sink().buffer()
                val buffer = sync.buffer
                var totalRead = 0L
                // Reads up to 8192 bytes straight into the sink's buffer, and emitCompleteSegments
                // writes full segments to the file so memory use stays small.
                var read = source.read(buffer, 8192)
                while (read != -1L) {
                    sync.emitCompleteSegments()
                    totalRead += read
                    // With count 1000 and totalRead 250, progress is 25; coerceAtMost caps the
                    // value at 100.
                    val progressValue = 100L * totalRead / count
                    val progress = progressValue.toInt().coerceAtMost(100)
                    withContext(Dispatchers.Main) {
                        if (DebugFlags.verbose) {
                            Logger.i("HttpDownload", "downloadProgress: ${progress} of 100 for ${url}")
                        }
                        this@HttpDownloadTask.progress(progress, 100)
                    }

                    read = source.read(buffer, 8192)
                }
                // flush writes the last partial segment before the sink is closed.
                sync.flush()
                sync.close()
                source.close()
            }
            Logger.i("HttpDownload", "onDownloadComplete(), uri=${url}")
            // A task cancelled after the transfer keeps its temporary file and reports neither
            // success nor error.
            if (isCancelled) return@launch
            val result = tempFile.renameTo(finalFile)
            // resultFile is set even if the rename fails.
            resultFile = LocalFile(finalFile.absolutePath)
            if (result) {
                reportSuccess()
            } else {
                Logger.i(
                    "HttpDownload", "downloadFile: ERROR renaming ${tempFile.absolutePath} to ${finalFile.absolutePath}")
                val error = RsError("error", AppConfig.translate("Error"), "Error saving download file");
                errorFinish(error)
            }
        }
    }

    /**
     * Clears the previous error and replaces the scope, so any earlier download coroutine is
     * cancelled before the new one starts.
     */
    override fun doRetry(manual: Boolean) {
        error = null
        cancelScope()
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    /**
     * doStart uses the task's own manual property, while doRetry uses the value passed to it.
     */
    override fun doStart() {
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }
}
