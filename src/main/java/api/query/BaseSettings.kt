package api.query

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The fields every comment change sent to the comments server carries: the commenter token and
 * the page (domain and path) the comment belongs to.
 */
open class BaseSettings {
    var commenterToken: String = ""
    var domain: String = ""
    var path: String = ""

    open fun toJsonObject(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["commenterToken"] = JsonPrimitive(commenterToken)
        map["domain"] = JsonPrimitive(domain)
        map["path"] = JsonPrimitive(path)
        return JsonObject(map)
    }
}
