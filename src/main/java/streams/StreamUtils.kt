package streams

import java.io.InputStream

/**
 * Stream reading helpers.
 */
object StreamUtils {
    /** Reads the stream to its end; the caller closes it. */
    @JvmStatic
    fun readAllBytes(stream: InputStream): ByteArray = stream.readBytes()
}
