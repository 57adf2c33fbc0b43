package rs.lib.mp.file

import java.io.File

/** A file or folder by its path (a "file://" url or a plain path). */
class FileEntry(val path: String) {
    private val file: File
        get() = File(FsPath.stripScheme(path))

    fun exists(): Boolean = file.exists()

    /** Deletes the file, or the folder with all it holds; true when nothing is left. */
    fun delete(): Boolean = file.deleteRecursively()
}
