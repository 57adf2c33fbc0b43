package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * The "haveFun" options node: whether the landscapes may show their playful extras (jokes,
 * surprises) on top of the plain weather.
 */
object HaveFunOptions : OptionsNode("haveFun") {
    var isEnabled: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        isEnabled = JsonUtils.getBoolean(json, "enabled", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        if (!isEnabled) JsonUtils.putBoolean(parent, "enabled", false)
    }
}
