package encoding

import java.util.Base64

/** Turns an id into the form sent to the servers: URL-safe Base64 of its UTF-8 bytes, no padding. */
object IdEncoder {
    @JvmStatic
    fun encode(id: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(id.toByteArray(Charsets.UTF_8))
}
