/*
 * Reads a whole stream as UTF-8 text, closing it even on failure, and parses it with
 * kotlinx.serialization into a JsonElement.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.io.IOException
import java.io.InputStream

object JsonParser {
    /**
     * Parses the stream's JSON; null for a null stream.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parse(input: InputStream?): JsonElement? {
        if (input == null) return null
        val text = input.use { it.readBytes().toString(Charsets.UTF_8) }
        return try {
            Json.parseToJsonElement(text)
        } catch (e: IllegalArgumentException) {
            // Malformed text surfaces as an IOException, the same kind a failed read throws.
            throw IOException("JSON parse error", e)
        }
    }
}
