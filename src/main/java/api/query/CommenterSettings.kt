/*
 * Builds a JSON object from a commenter token and hex value through the JSON helper, writing into
 * a LinkedHashMap so key order follows the setString calls.
 */
package api.query

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils as JsonHelper

class CommenterSettings {
    var commenterToken: String = ""
    var commenterHex: String = ""

    fun toJsonObject(): JsonObject {
        val result: MutableMap<String, JsonElement> = LinkedHashMap()
        JsonHelper.setString(result, "commenterHex", this.commenterHex)
        JsonHelper.setString(result, "commenterToken", this.commenterToken)
        return JsonObject(result)
    }
}
