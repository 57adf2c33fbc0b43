/*
 * Extends the base query's JSON with a parentHex string that defaults to "root"; base fields are
 * copied into a mutable map first and parentHex is then set on it.
 */
package api.query

import api.query.BaseQuery as BaseSettings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils as JsonHelper

class ParentHexSettings : BaseSettings() {
    var parentHex: String = "root"

    override fun toJsonObject(): JsonObject {
        val result: MutableMap<String, JsonElement> = super.toJsonObject().toMutableMap()
        JsonHelper.setString(result, "parentHex", this.parentHex)
        return JsonObject(result)
    }
}
