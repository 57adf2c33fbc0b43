package rs.lib.mp.file

import core.Clock
import core.Logger
import rs.lib.mp.RsError

class BinaryFileSaveTask(private val path: String, data: ByteArray) : FileWriteTaskBase(data) {

    override fun doRun() {
        val p = LocalFile(path)
        // Writes go to a timestamped temp file first so a failed write leaves the existing file
        // intact.
        val p1 = LocalFile(path + "_" + Clock.time())
        val ok0 = BinaryWriter.write(p1.path, super.data)
        if (!ok0) {
            errorFinish(RsError("error", "Failed to write temp file " + p1.path))
            return
        }
        val p3 = LocalFile(path + "_" + Clock.time() + "_old")
        if (p.exists()) {
            // The old file is moved aside before the rename, and a failure there stops the save
            // with the new data left in the temp file.
            if (!p.renameTo(p3)) {
                errorFinish(RsError("error", "Failed renaming old file"))
                return
            }
        }
        if (!p1.renameTo(LocalFile(path))) {
            if (p3.exists()) {
                p3.renameTo(LocalFile(path))
            }
            errorFinish(RsError("error", "Failed renaming new file"))
            return
        }
        // The old copy is deleted only after the new file is in place.
        if (p3.exists()) {
            p3.delete()
        }
        Logger.info("saved binary file to $path")
    }
}
