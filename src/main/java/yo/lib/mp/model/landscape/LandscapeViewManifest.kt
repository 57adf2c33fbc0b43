package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadSafeObject

/**
 * One view of a landscape in its manifest: whether the sky is drawn above it, where the horizon
 * lies (pixels from the top; -1 when unknown) and its parallax settings. The default view's keys sit
 * at the manifest's top level, the other views' in the "views" array with their "id".
 */
class LandscapeViewManifest(val manifest: LandscapeManifest) : ThreadSafeObject() {
    var id: String? = null
        set(value) {
            assertSeal(); assertThread(); field = value
        }
    var wantSky = true
        set(value) {
            assertSeal(); assertThread(); field = value
        }
    var horizonLevel = -1
        set(value) {
            assertSeal(); assertThread(); field = value
        }

    /** False while horizonLevel holds -1, the "not set" value. */
    val isHorizonLevelSet: Boolean
        get() = horizonLevel != -1
    var parallaxInfo: ParallaxInfo? = null
        private set
    private var parallaxJson: JsonObject? = null

    fun readJson(json: JsonObject?) {
        assertThread()
        wantSky = JsonUtils.getBoolean(json, "wantSky", true)
        horizonLevel = JsonUtils.getInt(json, "horizonLevel", -1)
        val parallax = JsonUtils.getObject(json, "parallax")
        parallaxJson = parallax
        parallaxInfo = parallax?.let { ParallaxInfo().apply { readJson(it) } }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putBooleanWithDefault(map, "wantSky", wantSky, true)
        JsonUtils.putIntOrDefault(map, "horizonLevel", horizonLevel, -1)
        parallaxJson?.let { map["parallax"] = it }
    }

    /** An unsealed copy that belongs to [owner]. */
    fun copy(owner: LandscapeManifest): LandscapeViewManifest {
        val c = LandscapeViewManifest(owner)
        c.id = id
        c.wantSky = wantSky
        c.horizonLevel = horizonLevel
        c.parallaxJson = parallaxJson
        c.parallaxInfo = parallaxJson?.let { ParallaxInfo().apply { readJson(it) } }
        return c
    }
}
