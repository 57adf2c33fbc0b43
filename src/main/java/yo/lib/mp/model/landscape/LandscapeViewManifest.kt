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
    @set:JvmName("assignHorizonLevel")
    var horizonLevel = -1

    fun setHorizonLevel(value: Int) {
        horizonLevel = value
    }
    /** The view's picture size in pixels; -1 when not known. */
    var width = -1f
    var height = -1f
    /** The sky of the picture was cut out by the automatic sky mask. */
    var wasSkyAutoMasked = false
        set(value) {
            assertSeal(); assertThread(); field = value
        }

    /**
     * The blur of the sky mask's edge, 0..1 (the blur radius is 1 + 24 * it); NaN when none was
     * set.
     */
    var maskBlurRadius = Float.NaN

    /** The part of its size the mask is blurred at, 0..1; NaN when none was set. */
    var maskBlurScale = Float.NaN

    /**
     * A sky cut out automatically with no blur set by the user gets a soft outline along its
     * edge, to hide the mask's jagged steps.
     */
    val isOutlineBlurRequired: Boolean
        get() = wasSkyAutoMasked && maskBlurRadius.isNaN()

    /** False while horizonLevel holds -1, the "not set" value. */
    val isHorizonLevelSet: Boolean
        get() = horizonLevel != -1
    var parallaxInfo: ParallaxInfo? = null
        private set
    /** The view's water, null when the photo has none. */
    var water: WaterInfo? = null

    /** How the photo's depth map (depth.png) is read for parallax. */
    var depthInfo = DepthInfo()

    /** Clockwise rotation of the photo in degrees, a multiple of 90. */
    var rotation = 0

    /** Turns the photo by [degrees] (a multiple of 90; negative turns anticlockwise). */
    fun rotate(degrees: Int) {
        rotation = ((rotation + degrees) % 360 + 360) % 360
    }

    fun resetHorizonLevel() {
        horizonLevel = -1
    }

    fun resetMaskBlur() {
        maskBlurRadius = Float.NaN
        maskBlurScale = Float.NaN
    }

    /** How the view comes in when it replaces another: 0 fades in (after a second), 1 shows at once. */
    var entranceMode = 0

    /** Who took the view's photo and where it is published; null when not known. */
    var photoAuthor: String? = null
    var photoUrl: String? = null
    private var parallaxJson: JsonObject? = null

    fun readJson(json: JsonObject?) {
        assertThread()
        wantSky = JsonUtils.getBoolean(json, "wantSky", true)
        horizonLevel = JsonUtils.getInt(json, "horizonLevel", -1)
        width = JsonUtils.getFloat(json, "width", -1f)
        height = JsonUtils.getFloat(json, "height", -1f)
        wasSkyAutoMasked = JsonUtils.getBoolean(json, "wasSkyAutoMasked", false)
        maskBlurRadius = JsonUtils.getFloat(json, "maskBlurRadius", Float.NaN)
        maskBlurScale = JsonUtils.getFloat(json, "maskBlurScale", Float.NaN)
        val parallax = JsonUtils.getObject(json, "parallax")
        parallaxJson = parallax
        parallaxInfo = parallax?.let { ParallaxInfo().apply { readJson(it) } }
        water = JsonUtils.getObject(json, "water")?.let { WaterInfo().apply { readJson(it) } }
        depthInfo = DepthInfo().apply { readJson(JsonUtils.getObject(json, "depth")) }
        rotation = JsonUtils.getInt(json, "rotation", 0)
        entranceMode = JsonUtils.getInt(json, "entranceMode", 0)
        photoAuthor = JsonUtils.getString(json, "photoAuthor")
        photoUrl = JsonUtils.getString(json, "photoUrl")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putBooleanWithDefault(map, "wantSky", wantSky, true)
        JsonUtils.putIntOrDefault(map, "horizonLevel", horizonLevel, -1)
        if (width != -1f) JsonUtils.putFloat(map, "width", width)
        if (height != -1f) JsonUtils.putFloat(map, "height", height)
        JsonUtils.putBooleanWithDefault(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        if (!maskBlurRadius.isNaN()) JsonUtils.putFloat(map, "maskBlurRadius", maskBlurRadius)
        if (!maskBlurScale.isNaN()) JsonUtils.putFloat(map, "maskBlurScale", maskBlurScale)
        parallaxJson?.let { map["parallax"] = it }
        water?.let { map["water"] = it.toJson() }
        depthInfo.writeJson(map)
        JsonUtils.putIntOrDefault(map, "rotation", rotation, 0)
        JsonUtils.putIntOrDefault(map, "entranceMode", entranceMode, 0)
        JsonUtils.putString(map, "photoAuthor", photoAuthor)
        JsonUtils.putString(map, "photoUrl", photoUrl)
    }

    /** An unsealed copy that belongs to [owner]. */
    fun copy(owner: LandscapeManifest): LandscapeViewManifest {
        val c = LandscapeViewManifest(owner)
        c.id = id
        c.wantSky = wantSky
        c.width = width
        c.height = height
        c.wasSkyAutoMasked = wasSkyAutoMasked
        c.horizonLevel = horizonLevel
        c.maskBlurRadius = maskBlurRadius
        c.maskBlurScale = maskBlurScale
        val depthMap = mutableMapOf<String, JsonElement>()
        depthInfo.writeJson(depthMap)
        c.depthInfo = DepthInfo().apply { readJson(JsonUtils.getObject(JsonObject(depthMap), "depth")) }
        c.rotation = rotation
        c.entranceMode = entranceMode
        c.photoAuthor = photoAuthor
        c.photoUrl = photoUrl
        c.parallaxJson = parallaxJson
        c.parallaxInfo = parallaxJson?.let { ParallaxInfo().apply { readJson(it) } }
        c.water = water?.let { w -> WaterInfo().apply { readJson(w.toJson()) } }
        return c
    }
}
