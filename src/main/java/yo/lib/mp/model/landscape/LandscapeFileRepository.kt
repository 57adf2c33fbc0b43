package yo.lib.mp.model.landscape

import core.ContextHolder
import rs.lib.mp.file.BinaryFileSaveTask
import rs.lib.mp.file.FsPath
import rs.lib.mp.task.Task

/**
 * Landscape files in the app's own folder: landscape/my/<id>/; the id is the folder's file:// URL.
 */
class LandscapeFileRepository : LandscapeDiskRepository() {
    private fun root(): java.io.File = java.io.File(ContextHolder.getContext().filesDir, "landscape/my")

    override fun acquireNewId(): AcquireNewLandscapeIdTask = object : AcquireNewLandscapeIdTask() {
        override fun doRun() {
            val dir = java.io.File(root(), "p" + System.currentTimeMillis())
            if (!dir.mkdirs() && !dir.isDirectory) return
            id = "file://" + dir.absolutePath
            // the new landscape's info, a picture in this folder, as the steps after read it
            LandscapeInfoCollection.put(LandscapeInfo("file://" + dir.absolutePath).also { it.manifest = LandscapeManifest().also { m -> m.type = "picture" }; it.localPath = dir.absolutePath })
        }
    }

    override fun saveFile(landscapeId: String, data: ByteArray, fileType: LandscapeDiskRepository.File): Task =
        BinaryFileSaveTask(java.io.File(FsPath.stripScheme(landscapeId), if (fileType == LandscapeDiskRepository.File.PHOTO) "photo.jpg" else "mask.png").path, data)

    override fun saveFile(landscapeId: String, uri: String): Task = object : Task() {
        override fun doRun() {
            java.io.File(FsPath.stripScheme(landscapeId)).also { it.mkdirs() }.resolve("landscape.ywlj").writeText(uri)
        }
    }
}
