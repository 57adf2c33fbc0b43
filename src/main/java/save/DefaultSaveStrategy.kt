package save

import core.Clock
import core.Logger
import java.io.File
import java.io.IOException
import photo.PhotoData
import rs.lib.mp.file.FsPath
import yo.lib.mp.model.Disk

/**
 * Writes a photo landscape into a folder of this device: the folder at [path] when the landscape
 * exists, else a new folder p<millis> in the storage folder of [type].
 */
class DefaultSaveStrategy(private val type: Int, photoData: PhotoData, private val path: String?) : SaveStrategy(photoData) {
    override fun save(): String? {
        val dir = if (path != null) File(FsPath.stripScheme(path)) else File(Disk.getStorageDirPath(type), "p" + Clock.nowMillis())
        try {
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("can't make ${dir.path}")
            val photo = File(dir, PHOTO_FILE_NAME)
            if (isMustUpdate() || !photo.exists()) {
                photoBytes()?.let { photo.writeBytes(it) }
            }
            maskBytes()?.let { File(dir, MASK_FILE_NAME).writeBytes(it) }
            File(dir, MANIFEST_FILE_NAME).writeText(manifestText())
        } catch (e: IOException) {
            Logger.warn("DefaultSaveStrategy.save(), $e")
            success = false
            return null
        }
        success = true
        return dir.path
    }
}
