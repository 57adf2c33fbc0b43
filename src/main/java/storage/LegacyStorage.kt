package storage

import android.content.Context
import android.os.Environment
import java.io.File

/** The folder older versions kept landscapes in, on the shared external storage. */
class LegacyStorage(private val context: Context) {
    /** The folder of a kind of files: 1 the landscapes the user made. */
    fun getPath(kind: Int): String {
        val root = File(Environment.getExternalStorageDirectory(), "YoWindow")
        return File(root, if (kind == 1) "landscapes" else "files").path
    }

    companion object {
        /** The landscapes in [dir]: .yla archives and folders holding a landscape.ywlj manifest. */
        @JvmStatic
        fun listLandscapes(dir: File): List<File> =
            dir.listFiles()?.filter { it.name.endsWith(".yla") || File(it, "landscape.ywlj").isFile } ?: emptyList()
    }
}
