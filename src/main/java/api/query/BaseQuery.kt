package api.query

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The fields every comments-server query and comment change carries: who asks (the commenter
 * token) and which page the comments belong to (domain and path).
 */
open class BaseQuery {
    var commenterToken: String = "anonymous"
    var domain: String = ""
    var path: String = ""

    open fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["commenterToken"] = JsonPrimitive(commenterToken)
        map["domain"] = JsonPrimitive(domain)
        map["path"] = JsonPrimitive(path)
        return JsonObject(map)
    }

    /** The same body, under the name the settings give it. */
    open fun toJsonObject(): JsonObject = toJson()
}
