package storage

import rs.lib.mp.file.FsPath
import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The files of a landscape kept on this device, found from its info.
 */
object LandscapeFileFactory {
    const val PHOTO_FILE_NAME = "photo.jpg"

    /** The landscape's photo in its folder (the local path, else the file URL of its id). */
    @JvmStatic
    fun infoFile(info: LandscapeInfo): LocalFile {
        val dir = FsPath.stripScheme(info.localPath ?: info.id)
        return LocalFile(dir, PHOTO_FILE_NAME)
    }
}
