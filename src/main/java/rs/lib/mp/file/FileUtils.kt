package rs.lib.mp.file

import core.Logger
import java.io.File
import java.io.IOException

/**
 * File copying between folders.
 */
object FileUtils {
    /** A file system path (as "/sdcard/a.yla"), not a uri. */
    @JvmStatic
    fun isPath(text: String): Boolean = text.startsWith(File.separator)

    /** Deletes the file, or the folder with all it holds. */
    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    /** Deletes the folder with all it holds; true when it is gone. */
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()

    /**
     * Copies the files (or folders) at the relative paths from srcDir to the same relative paths in
     * dstDir, overwriting; true when every one was copied.
     */
    @JvmStatic
    fun copyFiles(srcDir: File, dstDir: File, relativePaths: Array<String>): Boolean {
        var allCopied = true
        for (path in relativePaths) {
            val src = File(srcDir, path)
            val dst = File(dstDir, path)
            try {
                if (!src.exists()) throw IOException("no such file")
                src.copyRecursively(dst, overwrite = true)
            } catch (e: IOException) {
                Logger.warn("FileUtils.copyFiles(), can't copy ${src.path} to ${dst.path}, $e")
                allCopied = false
            }
        }
        return allCopied
    }

    /** Reads [input] to its end; the stream is left open. */
    @JvmStatic
    fun readBytes(input: java.io.InputStream): ByteArray = input.readBytes()
}
