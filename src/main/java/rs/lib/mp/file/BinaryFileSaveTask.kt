/*
 * Writes data to path through a timestamped temp file. The existing file is renamed aside, the
 * temp file is renamed into place, and the old copy is deleted only after that succeeds. Each
 * failed step ends the task with an RsError.
 */
package rs.lib.mp.file

import core.Clock
import core.Logger
import rs.lib.mp.RsError

class BinaryFileSaveTask(private val path: String, data: ByteArray) : FileWriteTaskBase(data) {

    override fun doRun() {
        val p = LocalFile(path)
        val tempFile = LocalFile(path + "_" + Clock.time())
        val written = BinaryWriter.write(tempFile.path, super.data)
        if (!written) {
            errorFinish(RsError("error", "Failed to write temp file " + tempFile.path))
            return
        }
        val oldFile = LocalFile(path + "_" + Clock.time() + "_old")
        if (p.exists()) {
            if (!p.renameTo(oldFile)) {
                errorFinish(RsError("error", "Failed renaming old file"))
                return
            }
        }
        // If the swap fails, the old file is renamed back to path before the error is reported.
        if (!tempFile.renameTo(LocalFile(path))) {
            if (oldFile.exists()) {
                oldFile.renameTo(LocalFile(path))
            }
            errorFinish(RsError("error", "Failed renaming new file"))
            return
        }
        if (oldFile.exists()) {
            oldFile.delete()
        }
        Logger.info("saved binary file to $path")
    }
}
