package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The entries of a landscape's properties screen, as the manifest's "propertiesUi" array lists them.
 * Each entry is an object; entries of another kind are skipped.
 */
class LandscapePropertiesUi {
    val items = ArrayList<JsonObject>()

    fun readJson(array: JsonArray) {
        items.clear()
        array.forEach { if (it is JsonObject) items.add(it) }
    }
}
