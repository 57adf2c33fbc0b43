package rs.lib.mp.file

import java.io.File

/**
 * A file or folder on this device, named by its path.
 */
class LocalFile(val path: String) {

    constructor(parentPath: String, name: String) : this(File(parentPath, name).path)

    private val file: File
        get() = File(path)

    val name: String
        get() = file.name

    fun exists(): Boolean = file.exists()

    /**
     * Deletes the file, or the folder with all it holds.
     */
    fun delete(): Boolean = file.deleteRecursively()

    fun mkdirs(): Boolean = file.mkdirs()

    /**
     * The entries of this folder; null when this is not a folder.
     */
    fun list(): Array<LocalFile>? = file.listFiles()?.map { LocalFile(it.path) }?.toTypedArray()

    fun renameTo(target: LocalFile): Boolean = file.renameTo(File(target.path))

    override fun toString(): String = path
}
