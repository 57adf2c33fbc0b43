package rs.lib.mp.file

import java.io.InputStream

/**
 * Reads streams whole.
 */
object StreamReader {
    /** The stream's text as UTF-8; closes the stream. */
    @JvmStatic
    fun readText(stream: InputStream): String = stream.use { it.readBytes().toString(Charsets.UTF_8) }
}
