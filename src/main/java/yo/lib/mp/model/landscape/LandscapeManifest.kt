/*
 * Holds a landscape's manifest: top-level flags, pan limits, optional portrait and landscape
 * orientation data, two optional UI descriptions, and an ordered list of views whose first entry
 * is the default view. readJson fills all of it from a JSON object, building the default view from
 * the root object and one more view per entry of the "views" array. deserialize parses a string,
 * calls readJson and then seals the object. writeJson goes the other way but writes only the
 * default view, merged into the root map. Nested OrientationInfo and view objects are registered
 * as inter-thread children of the manifest, and most accessors run thread and seal assertions
 * first.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils as JsonUtil
import math.MathUtils
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Vec2
import rs.lib.mp.thread.ThreadSafeObject
import crash.CrashReporter
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : ThreadSafeObject() {
    /**
     * Backing list for views, with index 0 as the default view. Views enter and leave only through
     * addView and clearViews, which keep inter-thread child registration in step with the list.
     */
    private val _views = arrayListOf<LandscapeViewManifest>()
    /**
     * Orientation data for orientation 1 in getOrientationInfo and setOrientationInfo. The setter
     * unregisters the previous info as an inter-thread child before registering the new one, so
     * only the current value stays attached; assigning null just detaches.
     */
    private var portraitInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            val oldInfo = field
            if (oldInfo != null) removeInterThreadChild(oldInfo)
            if (value != null) addInterThreadChild(value)
            field = value
        }
    /**
     * Same as portraitInfo, for orientation 2.
     */
    private var landscapeInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            val oldInfo = field
            if (oldInfo != null) removeInterThreadChild(oldInfo)
            if (value != null) addInterThreadChild(value)
            field = value
        }
    /**
     * NaN when the JSON has no yMinPan or yMaxPan key, because readJson passes NaN as the default
     * for both.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN
    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    /**
     * Stays -1 until assigned; copy carries it over, while readJson and writeJson never touch it.
     */
    @JvmField
    var drawableId: Int = -1

    var isPublishingAllowed = false
    var version = 1
        private set
    /**
     * Starts at CURRENT_FORMAT_VERSION for a manifest built in code; readJson overwrites it with
     * the JSON value.
     */
    var formatVersion = CURRENT_FORMAT_VERSION
        private set
    @JvmField
    var isPanDownAllowed = true

    /** The id of the landscape this manifest describes, given by the info that holds it; "" while unheld. */
    var id: String = ""

    var name: String? = null
        get() {
            assertThread(); return field
        }
        set(value) {
            // An equal value returns early only after both assertions, so even a no-op assignment
            // needs the right thread and seal state.
            assertThread();assertSeal(); if (field == value) return; field = value
        }
    var type: String? = null
        get() {
            assertThread(); return field
        }
        set(value) {
            assertSeal();assertThread();if (field == value) return;field = value
        }
    val views: List<LandscapeViewManifest>
        get() {
            return _views
        }

    /**
     * Reads views[0] without a check, so it throws IndexOutOfBoundsException if clearViews has
     * emptied the list and no view was added back.
     */
    val defaultView: LandscapeViewManifest
        get() {
            return views[0]
        }

    init {
        // adds the default view with thread protection off
        setThreadProtected(false)
        addView(LandscapeViewManifest(this))
        setThreadProtected(true)
    }

    /**
     * Appends with no duplicate or id check and no assertThread call; the view is registered as an
     * inter-thread child of this manifest.
     */
    fun addView(view: LandscapeViewManifest) {
        _views.add(view)
        addInterThreadChild(view)
    }

    fun clearViews() {
        for (view in _views) {
            removeInterThreadChild(view)
        }
        _views.clear()
    }

    /**
     * Builds a new manifest: orientation infos are copied and every view is copied with the new
     * manifest as its parent, while the propertiesUi and surpriseMenuUi references are assigned as
     * they are. The constructor's default view is cleared first, so the copy holds exactly one
     * view per source view.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val copy = LandscapeManifest()
        copy.isPublishingAllowed = this.isPublishingAllowed
        copy.version = this.version
        copy.formatVersion = this.formatVersion
        copy.type = this.type
        copy.name = this.name
        copy.isPanDownAllowed = this.isPanDownAllowed
        copy.yMinPan = this.yMinPan
        copy.yMaxPan = this.yMaxPan
        copy.propertiesUi = this.propertiesUi
        copy.surpriseMenuUi = this.surpriseMenuUi
        copy.drawableId = this.drawableId
        copy.portraitInfo = this.portraitInfo?.copy()
        copy.landscapeInfo = this.landscapeInfo?.copy()
        copy.clearViews()
        for (view in this.views) {
            copy.addView(view.copy(copy))
        }
        return copy
    }

    fun deserialize(string: String) {
        // checkNotNull turns a top level that is not an object, such as a JSON array, into an
        // IllegalStateException with the given message.
        val jsonObject = JsonUtil.asJsonObject(JsonUtils.parseJson(string))
        readJson(checkNotNull(jsonObject) { "manifest is not a JSON object" })
        // Sealing comes only after readJson has assigned every field through its setters.
        seal()
    }

    /**
     * Maps 1 to portrait and 2 to landscape; any other value throws IllegalArgumentException, e.g.
     * orientation 0 gives the message "orientation=0".
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }


    /**
     * Linear scan comparing ids; any match counts, including the default view's id.
     */
    fun hasView(viewId: String): Boolean {
        assertThread()
        return views.any { it.id == viewId }
    }

    /**
     * Replaces the manifest's content rather than merging: absent keys fall back to defaults
     * instead of keeping old values, e.g. JSON without "panDown" sets isPanDownAllowed to true.
     * Orientation infos and UI descriptions become null when their keys are missing.
     */
    fun readJson(node: JsonObject) {
        assertThread()
        val type = JsonUtils.getString(node, "type") ?: "picture"
        isPublishingAllowed = JsonUtils.getBoolean(node, "allowPublish", false)
        name = JsonUtils.getString(node, "name")
        this.type = type
        version = JsonUtils.getInt(node, "version", 1)
        formatVersion = JsonUtils.getInt(node, "formatVersion", 1)
        isPanDownAllowed = JsonUtils.getBoolean(node, "panDown", true)
        yMinPan = JsonUtils.getFloat(node, "yMinPan", Float.NaN)
        yMaxPan = JsonUtils.getFloat(node, "yMaxPan", Float.NaN)

        portraitInfo = readOrientationJson(node, "portrait")
        landscapeInfo = readOrientationJson(node, "landscape")
        this.propertiesUi = readPropertiesUi(node, "propertiesUi")
        this.surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")

        // Existing views are dropped before rebuilding. The default view reads its fields from the
        // root object itself, and each "views" entry becomes a further view in array order, so the
        // default stays at index 0.
        clearViews()
        val defaultView = LandscapeViewManifest(this)
        defaultView.readJson(node)
        addView(defaultView)
        val viewsElement = JsonUtils.getArray(node, "views")
        if (viewsElement != null) {
            val viewsCount = viewsElement.size
            for (i in 0 until viewsCount) {
                val item = JsonUtil.asJsonObject(viewsElement[i])
                val view = LandscapeViewManifest(this)
                // Extra views take their id from the entry's "id" key before reading the rest; the
                // default view gets no id here.
                view.id = JsonUtils.getString(item, "id")
                view.readJson(item)
                addView(view)
            }
        }

        check(_views.isNotEmpty()) { "myViews size is 0" }
    }

    /**
     * Returns null when the key is absent. The pivot comes from "x" and "y" with 0 for missing
     * values, so an orientation object without "pivot" yields pivot (0, 0). An undisclosedSize
     * object lacking width is logged and the whole orientation is dropped as null.
     */
    private fun readOrientationJson(json: JsonObject, key: String): OrientationInfo? {
        assertThread()
        val map = JsonUtils.getElement(json, key) ?: return null
        val pivotMap = JsonUtils.getElement(map, "pivot")
        val result = OrientationInfo()
        result.pivot = Point2(
            JsonUtils.getInt(pivotMap, "x", 0).toFloat(),
            JsonUtils.getInt(pivotMap, "y", 0).toFloat()
        )
        val undisclosedSizeMap = JsonUtils.getElement(map, KEY_UNDISCLOSED_SIZE)
        val undisclosedSize = Vec2()
        if (undisclosedSizeMap != null && !JsonUtils.hasKey(undisclosedSizeMap, KEY_WIDTH)) {
            CrashReporter.logException(IllegalStateException(KEY_WIDTH + " missing"))
            return null
        }
        // Width and height are stored as whole numbers through truncateFloatToInt, matching how
        // writeOrientationJson writes them back.
        undisclosedSize.x = MathUtils.truncateFloatToInt(JsonUtils.getRequiredFloat(undisclosedSizeMap, KEY_WIDTH)).toFloat()
        undisclosedSize.y = MathUtils.truncateFloatToInt(JsonUtils.getRequiredFloat(undisclosedSizeMap, KEY_HEIGHT)).toFloat()
        result.undisclosedSize = undisclosedSize
        return result
    }

    /**
     * Both UI readers expect a JSON array under the key and return null when there is none; the
     * parsing itself is left to the UI class's own readJson.
     */
    private fun readPropertiesUi(json: JsonObject, key: String): LandscapePropertiesUi? {
        assertThread()
        val array = JsonUtils.getArray(json, key) ?: return null
        val result = LandscapePropertiesUi()
        result.readJson(array)
        return result
    }

    private fun readSurpriseMenuUi(json: JsonObject, key: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val array = JsonUtils.getArray(json, key) ?: return null
        val result = LandscapeSurpriseMenuUi()
        result.readJson(array)
        return result
    }

    /**
     * Both infos become null, which also detaches them as inter-thread children; writeJson then
     * omits the "portrait" and "landscape" keys.
     */
    fun resetDisplayModeParams() {
        assertThread()
        landscapeInfo = null
        portraitInfo = null
    }

    /**
     * Produces the same JSON as toString, but without the thread assertion.
     */
    fun serializeToString(): String {
        val map = mutableMapOf<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * Uses the same 1/2 mapping as getOrientationInfo; passing null clears that orientation.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        assertSeal(); assertThread()
        when (orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    override fun toString(): String {
        assertThread()
        val map = mutableMapOf<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * The default view's fields are written straight into the same root map, mirroring how
     * readJson reads it; no "views" array is written, so extra views are not part of the output.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putBooleanOrDefault(map, "allowPublish", isPublishingAllowed, false)
        JsonUtils.putIntOrDefault(map, "version", version, 1)
        JsonUtils.putIntOrDefault(map, "formatVersion", formatVersion, 2)
        JsonUtils.putString(map, "type", type)
        JsonUtils.putString(map, "name", name)
        JsonUtils.putBooleanOrDefault(map, "panDown", isPanDownAllowed, true)
        JsonUtils.putFloat(map, "yMinPan", yMinPan)
        JsonUtils.putFloat(map, "yMaxPan", yMaxPan)
        val portraitInfo = this.portraitInfo
        if (portraitInfo != null) {
            writeOrientationJson(portraitInfo, map, "portrait")
        }
        val landscapeInfo = this.landscapeInfo
        if (landscapeInfo != null) {
            writeOrientationJson(landscapeInfo, map, "landscape")
        }
        val firstView = this.views[0]
        firstView.writeJson(map)
    }

    /**
     * Writes {pivot:{x,y}, undisclosedSize:{width,height}} under the key as truncated ints. A NaN
     * width throws RuntimeException after the pivot has already been put into the map.
     */
    private fun writeOrientationJson(
        info: OrientationInfo,
        map: MutableMap<String, JsonElement>,
        key: String,
    ) {
        assertThread()
        val pivot = JsonUtils.getOrCreateObject(map, key)
        val pivotMap = JsonUtils.getOrCreateObject(pivot, "pivot")
        JsonUtils.putInt(pivotMap, "x", MathUtils.truncateFloatToInt(info.pivot.x))
        JsonUtils.putInt(pivotMap, "y", MathUtils.truncateFloatToInt(info.pivot.y))
        if (info.undisclosedSize.x.isNaN()) {
            throw RuntimeException(KEY_WIDTH + " missing")
        }
        val sizeMap = JsonUtils.getOrCreateObject(pivot, KEY_UNDISCLOSED_SIZE)
        JsonUtils.putInt(sizeMap, KEY_WIDTH, MathUtils.truncateFloatToInt(info.undisclosedSize.x))
        JsonUtils.putInt(sizeMap, KEY_HEIGHT, MathUtils.truncateFloatToInt(info.undisclosedSize.y))
    }

    /**
     * Pivot and undisclosed size for one orientation. Both are lateinit, so reading either before
     * it is set throws UninitializedPropertyAccessException; the setters run assertThread and
     * assertSeal.
     */
    class OrientationInfo : ThreadSafeObject() {

        private lateinit var _pivot: Point2
        var pivot: Point2
            get() {
                assertThread(); return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }
        private lateinit var _undisclosedSize: Vec2
        var undisclosedSize: Vec2
            get() {
                assertThread(); return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        /**
         * Copies only the fields that were set, into fresh Point2 and Vec2 objects, so changing
         * the copy's values leaves this instance unchanged.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (this::_pivot.isInitialized) {
                result._pivot = Point2()
                result._pivot.copyFrom(_pivot)
            }
            if (this::_undisclosedSize.isInitialized) {
                result._undisclosedSize = Vec2()
                result._undisclosedSize.copyFrom(_undisclosedSize)
            }
            return result
        }

        /**
         * Compares truncated integer values, so for example pivots of 10.2 and 10.9 are equal.
         * hashCode hashes the same truncated values.
         */
        override fun equals(other: Any?): Boolean {
            // Reads both objects' pivot and undisclosedSize through the getters, so both must have
            // them set and pass the thread assertion.
            return if (other !is OrientationInfo) false else this === other || MathUtils.truncateFloatToInt(
                pivot.x
            ) == MathUtils
                .truncateFloatToInt(other.pivot.x) && MathUtils.truncateFloatToInt(
                pivot.y
            ) == MathUtils.truncateFloatToInt(other.pivot.y) && MathUtils.truncateFloatToInt(
                undisclosedSize.y
            ) == MathUtils.truncateFloatToInt(other.undisclosedSize.y) && MathUtils.truncateFloatToInt(
                undisclosedSize.x
            ) == MathUtils.truncateFloatToInt(other.undisclosedSize.x)
        }

        /**
         * Hashes the same truncated values as equals with factor 31, e.g. pivot (10, 3) and size
         * (100, 50) give ((10*31+3)*31+100)*31+50 = 303943.
         */
        override fun hashCode(): Int {
            return ((MathUtils.truncateFloatToInt(pivot.x) * 31 + MathUtils.truncateFloatToInt(pivot.y)) * 31 +
                MathUtils.truncateFloatToInt(undisclosedSize.x)) * 31 + MathUtils.truncateFloatToInt(undisclosedSize.y)
        }
    }

    /**
     * Key names are shared by readOrientationJson and writeOrientationJson; CURRENT_FORMAT_VERSION
     * is the starting formatVersion.
     */
    companion object {
        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_HEIGHT = "height"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_WIDTH = "width"
    }
}
