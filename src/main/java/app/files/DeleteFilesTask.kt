/*
 * Runs as a serial task in two steps. doInit queues a coroutine step that copies relativePaths
 * from srcDir to dstDir. Its finish callback queues a second step that deletes the same paths from
 * srcDir, but only when the copy reported true. If either step reports false, the whole task ends
 * through errorFinish with the localized "Error" text, and allCopied keeps the copy outcome.
 */
package app.files

import java.io.File
import core.Logger
import config.AppConfig
import rs.lib.mp.RsError
import rs.lib.mp.file.FileRef
import rs.lib.mp.file.FileUtils
import rs.lib.mp.task.CoroutineResultTask
import rs.lib.mp.task.SerialTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

// Copies the files from srcDir to dstDir, then deletes them from srcDir.
class DeleteFilesTask(val srcDir: File, val dstDir: File, val relativePaths: Array<String>): SerialTask() {
    var allCopied = false
    override fun doInit() {
        super.doInit()
        val copyTask = object: CoroutineResultTask<Boolean?>() {
            private var result: Boolean? = false

            override fun doRun() {
                // The result starts as false and is then replaced by whatever FileUtils.copyFiles
                // returns.
                setResult(FileUtils.copyFiles(srcDir, dstDir, relativePaths))
            }

            override fun getResult(): Boolean? {
                return result
            }

            fun setResult(value: Boolean?) {
                result = value
            }
        }
        copyTask.onFinishCallback = onCopyFinish
        add(copyTask)
    }

    private val onCopyFinish: Task.Callback = object: Task.Callback {
        override fun onFinish(e: TaskEvent) {
            // checkNotNull throws if the copy step left a null result, so only true or false
            // reaches the branch below.
            allCopied = checkNotNull((e.task as CoroutineResultTask<Boolean?>).getResult())
            if (!allCopied) {
                errorFinish(RsError("error", AppConfig.getString("Error")))
            } else {
                val deleteTask = DeleteStep(this@DeleteFilesTask)
                deleteTask.onFinishCallback = onDeleteFinish
                add(deleteTask)
            }
        }
    }

    private val onDeleteFinish: Task.Callback = object: Task.Callback {
        override fun onFinish(e: TaskEvent) {
            // The field keeps the copy result, this value is the delete result.
            val allDeleted = checkNotNull((e.task as CoroutineResultTask<Boolean>).getResult())
            if (!allDeleted) {
                errorFinish(RsError("error", AppConfig.getString("Error")))
            }
        }
    }

    class DeleteStep(private val task: DeleteFilesTask): CoroutineResultTask<Boolean?>() {
        private var result: Boolean? = false

        /**
         * Every path is attempted even after a failure, and the result is true only if all deletes
         * succeeded. For example, outcomes true, false, true give false, and an empty
         * relativePaths gives true.
         */
        override fun doRun() {
            var allDeleted = true
            for (path in task.relativePaths) {
                // Paths are resolved against srcDir, so only the source files are removed and the
                // copies in dstDir stay.
                val file = FileRef(task.srcDir.absolutePath, path)
                val ok = file.delete()
                Logger.info("File deleted: " + file.getPath() + ", deleteOk=" + ok)
                allDeleted = if (allDeleted && ok) true else false
            }
            setResult(allDeleted)
        }

        override fun getResult(): Boolean? {
            return result
        }

        fun setResult(value: Boolean?) {
            result = value
        }
    }
}
