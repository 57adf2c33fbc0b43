package rs.lib.mp.file

import rs.lib.mp.task.Task

/**
 * Downloads url into the folder dir through the task that the builder makes, which decides what
 * is kept and what is done with the file.
 */
class FileDownloadTask(val url: String, val dir: LocalFile) : Task() {
    /**
     * True when the user asked for this download.
     */
    var manual = false
    var extraLoadDir: LocalFile? = null
    private var builder: (() -> ZipTaskBase)? = null

    var masterTask: ZipTaskBase? = null
        private set

    fun setBuilder(builder: () -> ZipTaskBase) {
        this.builder = builder
    }

    override fun doInit() {
        val task = checkNotNull(builder) { "FileDownloadTask, builder missing" }()
        task.attach(this)
        masterTask = task
        add(task)
    }
}
