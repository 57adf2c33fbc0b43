package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * How a photo view's depth map is read: the pixel [format] (1: the depth is in the green channel,
 * 0 the nearest and 255 the farthest) and the parallax [strength] (how many times the tilt the
 * nearest pixels move). Read from the "depth" object of a view manifest.
 */
class DepthInfo {
    var format = FORMAT_GREEN
    var strength = 1f

    fun readJson(json: JsonObject?) {
        format = JsonUtils.getInt(json, "format", FORMAT_GREEN)
        strength = JsonUtils.getFloat(json, "strength", 1f)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        if (format == FORMAT_GREEN && strength == 1f) return
        val o = LinkedHashMap<String, JsonElement>()
        JsonUtils.putIntOrDefault(o, "format", format, FORMAT_GREEN)
        JsonUtils.putFloat(o, "strength", strength)
        map["depth"] = JsonObject(o)
    }

    companion object {
        const val FORMAT_GREEN = 1
    }
}
