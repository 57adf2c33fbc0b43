package rs.lib.mp.file

import core.ContextHolder
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Reads whole text files (UTF-8): "assets://path" from the app's assets (or, without a context,
 * from the class path), anything else from the file system.
 */
object TextFileReader {
    private const val ASSETS = "assets://"

    /**
     * The file's text, or null when it can't be read.
     */
    @JvmStatic
    fun read(path: String): String? {
        return try {
            open(path)?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic
    fun open(path: String): InputStream? {
        if (!path.startsWith(ASSETS)) {
            val f = File(path)
            return if (f.isFile) f.inputStream() else null
        }
        val name = path.substring(ASSETS.length).trimStart('/')
        val context = try {
            ContextHolder.getContext()
        } catch (e: IllegalStateException) {
            null
        }
        if (context != null) {
            try {
                return context.assets.open(name)
            } catch (e: IOException) {
                // not among the assets: try the class path
            }
        }
        return TextFileReader::class.java.classLoader?.getResourceAsStream(name)
    }
}
