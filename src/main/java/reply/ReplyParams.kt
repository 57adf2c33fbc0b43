/*
 * Writes parentId, landscapeId and path to a JSON string and reads them back into a new
 * LandscapeItem; a null parentId is written as JSON null and read back as null.
 */
package reply

import catalog.LandscapeItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A reply to the comment [parentId] on the landscape of [item]; travels as JSON in the organizer's arguments. */
class ReplyParams(val parentId: String?, val item: LandscapeItem) {
    fun toMap(): String = JsonObject(mapOf(
        "parentId" to JsonPrimitive(parentId),
        "landscapeId" to JsonPrimitive(item.landscapeId),
        "path" to JsonPrimitive(item.path),
    )).toString()

    companion object {
        fun fromJson(json: String): ReplyParams {
            val o = Json.parseToJsonElement(json).jsonObject
            // Only string values count, so a missing key, a null or a number gives null, and a
            // missing landscapeId makes checkNotNull throw.
            fun str(key: String) = o[key]?.jsonPrimitive?.takeIf { it.isString }?.content
            return ReplyParams(str("parentId"), LandscapeItem(checkNotNull(str("landscapeId")), str("path")))
        }
    }
}
