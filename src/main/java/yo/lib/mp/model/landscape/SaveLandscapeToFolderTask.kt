package yo.lib.mp.model.landscape

import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.file.FsPath
import rs.lib.mp.task.BaseTask
import java.io.File
import java.io.IOException

/**
 * Writes a landscape's manifest (landscape.ywlj) and, when set, its sky mask (mask.png) into the
 * landscape's folder on this device: the info's local path, or the file URL it is known by.
 */
class SaveLandscapeToFolderTask(landscapePath: String?) : BaseTask(Clock.thread()) {
    val landscapePath: String = checkNotNull(landscapePath) { "landscapePath missing" }

    private var maskPng: ByteArray? = null

    fun setMaskPng(value: ByteArray?) {
        maskPng = value
    }

    override fun doRun() {
        val info = LandscapeInfoCollection.getOrNull(landscapePath)
        if (info == null || !info.hasManifest) {
            errorFinish(RsError("error", "Landscape not loaded, path=$landscapePath"))
            return
        }
        val dir = File(FsPath.stripScheme(info.localPath ?: landscapePath))
        if (!dir.isDirectory && !dir.mkdirs()) {
            errorFinish(RsError("error", "Can't create folder, path=${dir.path}"))
            return
        }
        try {
            File(dir, "landscape.ywlj").writeText(info.manifest.toString())
            maskPng?.let { File(dir, "mask.png").writeBytes(it) }
        } catch (e: IOException) {
            errorFinish(RsError("error", "Can't save landscape, path=${dir.path}: ${e.message}"))
        }
    }
}
