package save

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import core.ContextHolder
import core.Logger
import photo.PhotoData
import storage.SafDirectories
import yo.lib.mp.model.landscape.saf.AcquireNewSafLandscapeIdTask

/**
 * Writes a photo landscape into the storage folder the user picked (storage access framework):
 * into the landscape's document folder at [path], else into a new folder in "my".
 */
class LandscapeSaveStrategy(photoData: PhotoData, private val path: String?) : SaveStrategy(photoData) {
    override fun save(): String? {
        var id = path
        if (id == null) {
            val task = AcquireNewSafLandscapeIdTask()
            task.start()
            id = task.id
        }
        val dir = id?.let { SafDirectories.findDocumentByUrl(it) }
        if (id == null || dir == null) {
            Logger.warn("LandscapeSaveStrategy.save(), no landscape folder, id=$id")
            success = false
            return null
        }
        val photo = dir.findFile(PHOTO_FILE_NAME)
        val bytes = photoBytes()
        val photoOk = if (bytes == null || (photo != null && !isMustUpdate())) true
        else write(dir, photo, "image/jpeg", PHOTO_FILE_NAME, bytes)
        val mask = maskBytes()
        val maskOk = mask == null || write(dir, dir.findFile(MASK_FILE_NAME), "image/png", MASK_FILE_NAME, mask)
        val manifestOk = write(dir, dir.findFile(MANIFEST_FILE_NAME), "application/yowindow", MANIFEST_FILE_NAME, manifestText().toByteArray())
        success = photoOk && maskOk && manifestOk
        return if (success) id else null
    }

    private fun write(dir: DocumentFile, existing: DocumentFile?, mimeType: String, name: String, bytes: ByteArray): Boolean {
        val file = existing ?: dir.createFile(mimeType, name) ?: return false
        return try {
            val stream = ContextHolder.getContext().contentResolver.openOutputStream(file.uri, "wt") ?: return false
            stream.use { it.write(bytes) }
            true
        } catch (e: Exception) {
            // The provider reports a lost grant or a vanished folder with runtime exceptions.
            Logger.warn("LandscapeSaveStrategy.write(), uri=${file.uri}, $e")
            false
        }
    }
}
