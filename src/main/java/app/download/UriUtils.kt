package app.download

import android.net.Uri
import codec.Base64Codec

@Suppress("unused")
object UriUtils {
    /**
     * Converts the uri string to a uri-safe string and percentage-escapes.
     */
    fun encodeUri(value: String): String = Uri.encode(value)

    /** extracting the file name from the URL:
     */
    fun extractFileName(uri: String): String = checkNotNull(Uri.parse(uri).lastPathSegment)

    /**
     * Decode a Base64 string into its usual byte values, returns null if the string is not
     * valid Base64.
     */
    fun decodeBase64(value: String) = try {
        Base64Codec.decode(value)
    } catch (e: Exception) {
        null
    }
}
