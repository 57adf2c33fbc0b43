package yo.lib.mp.model.landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * A landscape built into the app, described by its manifest text. The text is read leniently:
 * keys may be unquoted and strings may run over several lines.
 */
class NativeLandscapeDescription(private val text: String) {

    /** Makes the catalogue entry of this landscape, with its manifest read and sealed. */
    fun createInfo(): LandscapeInfo {
        val json = LENIENT.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("Native landscape description is not a JSON object")
        val id = checkNotNull(JsonUtils.getString(json, "id")) { "Native landscape description has no id" }
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.seal()
        val info = LandscapeInfo(id)
        info.manifest = manifest
        return info
    }

    companion object {
        private val LENIENT = Json { isLenient = true }
    }
}
