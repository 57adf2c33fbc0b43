package photo

import android.content.Context
import java.io.File
import yo.lib.mp.model.Disk

/**
 * The private folder of the user's photo landscapes (storage type 6).
 */
class PhotoStorage(context: Context) {
    val dir: File = File(Disk.getStorageDirPath(6))
}
