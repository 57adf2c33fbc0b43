package codec

import android.util.Base64

/**
 * Base64 text to bytes.
 */
object Base64Codec {
    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    @JvmStatic
    fun decode(value: String): ByteArray = Base64.decode(value, Base64.DEFAULT)
}
