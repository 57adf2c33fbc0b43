package rs.lib.mp.file

import java.io.File

/**
 * A path on this device's file system, given as a plain path or a file:// (document://) URL,
 * optionally with a child name.
 */
class FsPath(url: String, name: String? = null) {
    private val file: File = if (name == null) File(stripScheme(url)) else File(stripScheme(url), name)

    fun path(): String = file.path

    fun exists(): Boolean = file.exists()

    fun isDirectory(): Boolean = file.isDirectory

    fun delete(): Boolean = file.delete()

    override fun toString(): String = file.path

    companion object {
        @JvmStatic
        fun stripScheme(url: String): String = when {
            url.startsWith("file://") -> url.substring("file://".length)
            url.startsWith("document://") -> url.substring("document://".length)
            else -> url
        }
    }
}
