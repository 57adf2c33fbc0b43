package app.download

import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task

/**
 * A task that brings the resource at a url into a folder on this device; resultFile is the file
 * it wrote. A running task may be retried, e.g. by the user after an error was shown.
 */
abstract class UrlTask(val url: String, val destinationPath: String) : Task() {
    /** True when the user asked for this download. */
    var manual = false

    var resultFile: LocalFile? = null

    /** Where the task was built, for the request log. */
    val constructionStack = Exception("UrlTask constructed")

    /**
     * Starts the transfer again from the beginning.
     */
    fun retry(manual: Boolean) {
        check(isStarted && !isFinished) { "UrlTask.retry(), task is not running, url=$url" }
        this.manual = manual
        doRetry(manual)
    }

    protected abstract fun doRetry(manual: Boolean)
}
