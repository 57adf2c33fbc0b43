package yo.lib.mp.model

import core.ContextHolder
import java.io.File

/**
 * The program's folders in its private storage, by storage type; each is made on first use.
 */
object Disk {
    /**
     * 6 is the folder of the user's own photo landscapes; other types get a folder of their own.
     */
    @JvmStatic
    fun getStorageDirPath(type: Int): String {
        val name = when (type) {
            6 -> "landscape/my"
            else -> "storage/$type"
        }
        val dir = File(ContextHolder.getContext().filesDir, name)
        dir.mkdirs()
        return dir.path
    }
}
