/*
 * Writes landscape files into a folder reached through the Android storage access framework, where
 * a landscape id is the URL of that landscape's folder document. Each saveFile call only builds a
 * task bound to Clock.taskDispatcher. Nothing is written until that task runs; then the matching
 * private writer locates the folder, finds or creates the target file and overwrites it. A missing
 * folder, a file that cannot be created or an IOException ends the write quietly, with at most a
 * log line, so the returned task does not report the failure.
 */
package yo.lib.mp.model.landscape.saf

import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter

import core.ContextHolder as AppHost
import core.Clock
import core.Logger

import storage.SafDirectories

import rs.lib.mp.task.DispatchedTask as DispatcherTask
import rs.lib.mp.task.Task

import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask
import yo.lib.mp.model.landscape.LandscapeDiskRepository

class LandscapeSafRepository : LandscapeDiskRepository() {

    init {
        Logger.info("LandscapeStorage", "init")
    }

    /**
     * Photo bytes always go to photo.jpg inside the landscape folder, and image/jpeg is the MIME
     * type used if that file has to be created.
     */
    override fun saveFile(id: String, data: ByteArray, file: LandscapeDiskRepository.File): Task {
        return object : DispatcherTask(Clock.taskDispatcher) {
            override fun doRun() {
                writeBytes(id, data, "image/jpeg")
            }
        }
    }

    /**
     * The text is the landscape manifest, kept as landscape.ywlj in the folder named by id.
     */
    override fun saveFile(id: String, text: String): Task {
        return object : DispatcherTask(Clock.taskDispatcher) {
            override fun doRun() {
                writeText(id, text)
            }
        }
    }

    override fun acquireNewId(): AcquireNewLandscapeIdTask {
        return AcquireNewSafLandscapeIdTask()
    }

    private fun writeText(id: String, text: String) {
        Logger.info("LandscapeStorage", "writing manifest to file")
        val dir = SafDirectories.findDocumentByUrl(id) ?: return
        val file = dir.findFile("landscape.ywlj") ?: dir.createFile("application/yowindow", "landscape.ywlj")
        if (file == null) return
        var stream: OutputStream? = null
        try {
            // Mode "wt" truncates the file first, so a manifest shorter than the previous one
            // leaves none of the old content behind.
            stream = AppHost.context().contentResolver.openOutputStream(file.uri, "wt")
            val writer = PrintWriter(stream!!)
            writer.write(text)
            writer.close()
            Logger.info("LandscapeStorage", "writing manifest ok")
        } catch (ee: IOException) {
            Logger.info("LandscapeStorage", "error $ee")
        } finally {
            stream?.close()
        }
    }

    private fun writeBytes(id: String, data: ByteArray, mimeType: String) {
        Logger.info("LandscapeStorage", "writing photo to file")
        val dir = SafDirectories.findDocumentByUrl(id) ?: return
        val file = dir.findFile("photo.jpg") ?: dir.createFile(mimeType, "photo.jpg")
            ?: return
        var stream: OutputStream? = null
        try {
            // As with the manifest, "wt" replaces any earlier photo completely rather than writing
            // over its start.
            stream = AppHost.context().contentResolver.openOutputStream(file.uri, "wt")
            stream?.write(data, 0, data.size)
            stream?.flush()
            Logger.info("LandscapeStorage", "writing photo ok")
        } catch (ee: IOException) {
            Logger.info("LandscapeStorage", "error $ee")
        } finally {
            stream?.close()
        }
    }
}
