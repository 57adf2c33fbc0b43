package rs.lib.mp.file

import java.io.File

/**
 * A file named by a folder and a path relative to it.
 */
class FileRef(parentPath: String, relativePath: String) {
    private val file = File(parentPath, relativePath)

    fun getPath(): String = file.path

    fun exists(): Boolean = file.exists()

    /** Deletes the file, or the folder with all it holds; true when it is gone. */
    fun delete(): Boolean = file.deleteRecursively() || !file.exists()
}
