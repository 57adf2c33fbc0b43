package catalog

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * A landscape as the landscape lists show it: its id and, for one on this device, the URL of its
 * file or folder.
 */
class LandscapeItem(val landscapeId: String, var path: String? = null) {
    var thumbnailUrl: String? = null
    var name: String? = null
    /** The id of the category the item is listed in. */
    var categoryId: String? = null
    private var selected = false

    fun setSelected(value: Boolean) {
        selected = value
    }

    fun isSelected(): Boolean = selected

    override fun equals(other: Any?): Boolean = other is LandscapeItem && other.landscapeId == landscapeId

    override fun hashCode(): Int = landscapeId.hashCode()

    /** The item as JSON text, e.g. to pass it to another screen. */
    fun toJson(): String {
        val map = HashMap<String, JsonElement>()
        JsonUtils.putString(map, "landscapeId", landscapeId)
        JsonUtils.putString(map, "path", path)
        return JsonUtils.toJsonString(JsonObject(map))
    }
}
