package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtils

/**
 * The water of a photo landscape view, from the manifest's "water" object: the waterline (pixels
 * from the photo's top) and how far below it the reflection is mirrored; the ocean's gives its
 * sea's colour.
 */
class WaterInfo {
    private var horizonLevel = 0f
    private var reflectionShift = 0f

    fun getHorizonLevel(): Float = horizonLevel

    fun getReflectionShift(): Float = reflectionShift

    /** The sea's colour (0xRRGGBB, the manifest's "#rrggbb"); null when the manifest gives none. */
    var color: Int? = null
        private set

    fun readJson(json: JsonElement?) {
        horizonLevel = JsonUtils.getFloat(json, "horizonLevel", 0f)
        reflectionShift = JsonUtils.getFloat(json, "reflectionShift", 0f)
        color = JsonUtils.getString(json, "color")?.removePrefix("#")?.toInt(16)
    }

    fun toJson(): JsonObject = JsonObject(
        mapOf("horizonLevel" to JsonPrimitive(horizonLevel), "reflectionShift" to JsonPrimitive(reflectionShift)) +
            (color?.let { mapOf("color" to JsonPrimitive("#%06x".format(it))) } ?: emptyMap())
    )
}
