package rs.lib.mp.file

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.File
import java.io.IOException

/**
 * The work of a FileDownloadTask: keeps what is already on the device, else downloads the file
 * into the root folder and hands it on.
 */
abstract class ZipTaskBase : Task() {
    private lateinit var owner: FileDownloadTask

    val rootDir: LocalFile
        get() = owner.dir

    /**
     * The downloaded file, once the download has finished.
     */
    var resultFile: LocalFile? = null
        private set

    internal fun attach(owner: FileDownloadTask) {
        this.owner = owner
    }

    fun fallbackDir(): LocalFile? = owner.extraLoadDir

    /**
     * True when the files are on the device already, and nothing is downloaded.
     */
    protected abstract fun checkExisting(): Boolean

    /**
     * Called with resultFile set, after the download.
     */
    protected abstract fun onDownloadTaskFinish()

    override fun doRun() {
        if (checkExisting()) return
        val url = owner.url
        val target = LocalFile(rootDir.path, url.substringAfterLast('/'))
        try {
            HttpClientProvider.getClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    errorFinish(RsError("error", "Download failed", "url=$url, code=${response.code}"))
                    return
                }
                File(rootDir.path).mkdirs()
                File(target.path).outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
        } catch (e: IOException) {
            errorFinish(RsError("error", "Download failed", "url=$url, $e"))
            return
        }
        resultFile = target
        onDownloadTaskFinish()
    }
}
