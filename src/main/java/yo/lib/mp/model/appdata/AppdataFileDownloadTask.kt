package yo.lib.mp.model.appdata

import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.ZipTaskBase
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * Makes sure the appdata file [path] (e.g. "water/foam_0.jpg") is on the device, in
 * <downloads>/appdata/<path>: kept when it is there already, else downloaded from the appdata
 * server. Its use is recorded so the file is kept at least [unusedMs] longer.
 */
class AppdataFileDownloadTask(val path: String, private val unusedMs: Long) : Task() {
    /** The file on the device, once the task has succeeded. */
    val file: LocalFile
        get() = LocalFile(HttpClientProvider.downloadDirPath() + "/appdata", path)

    init {
        setName("AppdataFileDownloadTask, path=$path")
        val dir = path.substringBeforeLast('/', "")
        val localDir = LocalFile(HttpClientProvider.downloadDirPath(), if (dir.isEmpty()) "appdata" else "appdata/$dir")
        val download = FileDownloadTask(AppdataServer.SERVER_URL + "/" + path, localDir)
        download.setBuilder { KeepOrDownload() }
        add(download)
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        if (isSuccess) {
            YoModel.appdataRepo.markFileUsage(path, unusedMs)
        }
        super.doFinish(e)
    }

    private inner class KeepOrDownload : ZipTaskBase() {
        override fun checkExisting(): Boolean = file.exists()

        override fun onDownloadTaskFinish() {
            // The download already lands at rootDir/<file name>, which is where the file belongs.
        }
    }
}
