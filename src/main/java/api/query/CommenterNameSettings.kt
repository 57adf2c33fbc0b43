/*
 * Holds a commenter token and a display name and serializes both as string fields of a JSON
 * object.
 */
package api.query

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommenterNameSettings {
    var commenterToken: String = ""
    var name: String = ""

    fun toJsonObject(): JsonObject {
        return JsonObject(
            mapOf(
                "commenterToken" to JsonPrimitive(this.commenterToken),
                "name" to JsonPrimitive(this.name)
            )
        )
    }
}
