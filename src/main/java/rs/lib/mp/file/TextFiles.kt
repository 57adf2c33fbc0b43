package rs.lib.mp.file

import core.ContextHolder
import core.Logger
import java.io.File
import java.io.IOException

/**
 * Reads a whole text file (UTF-8) from a path, a file:// URL or an asset given as assets://name.
 */
object TextFiles {
    private const val ASSETS = "assets://"

    /** The file's text; null when it can't be read. */
    @JvmStatic
    fun readText(url: String): String? {
        return try {
            if (url.startsWith(ASSETS)) {
                StreamReader.readText(ContextHolder.getContext().assets.open(url.substring(ASSETS.length)))
            } else {
                File(FsPath.stripScheme(url)).readText(Charsets.UTF_8)
            }
        } catch (e: IOException) {
            Logger.warn("TextFiles.readText(), can't read $url, $e")
            null
        }
    }
}
