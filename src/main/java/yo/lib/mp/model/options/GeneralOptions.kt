package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import time.TimeUtils

/**
 * General options under the "general" node: the clock correction that the weather server's time
 * gives, and the storage folder the user picked for landscapes.
 */
object GeneralOptions : OptionsNode("general") {
    /** Minutes added to the device clock; also set on TimeUtils so that times use it. */
    var gmtCorrectionMinutes: Int = 0
        private set

    /** The tree uri of the landscape folder the user gave access to; null when none. */
    var storageYoWindowFolder: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** When the user last swiped time on the landscape (ms since the epoch); 0 when never. */
    var screenSwipeLastUseTimestamp: Long = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** The landscapes' playful extras (see HaveFunOptions). */
    val haveFun: HaveFunOptions = HaveFunOptions

    init {
        addChild(HaveFunOptions)
    }

    private var toAnimatePhotoLandscapes = true

    /** Whether photo landscapes are animated (parallax, water...); on by default. */
    fun getToAnimatePhotoLandscapes(): Boolean = toAnimatePhotoLandscapes

    fun setToAnimatePhotoLandscapes(value: Boolean) {
        invalidateOnChange(toAnimatePhotoLandscapes, value)
        toAnimatePhotoLandscapes = value
    }

    /** Whether photo landscapes that have water show it animated (reflections, waves). */
    var toShowWaterInPhotoLandscapes: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** Whether the water of photo landscapes freezes over in winter. */
    var toShowIceInPhotoLandscapes: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    private var immersiveMode = false
    private var tutorialComplete = false

    /** The screens hide the system bars and the copyright line. */
    fun isImmersiveMode(): Boolean = immersiveMode

    fun setImmersiveMode(value: Boolean) {
        invalidateOnChange(immersiveMode, value)
        immersiveMode = value
    }

    /** The user went through the tutorial; until then the HUD stays hidden. */
    fun isTutorialComplete(): Boolean = tutorialComplete

    fun setTutorialComplete(value: Boolean) {
        invalidateOnChange(tutorialComplete, value)
        tutorialComplete = value
    }

    fun setGmtCorrectionMinutes(value: Int) {
        invalidateOnChange(gmtCorrectionMinutes, value)
        gmtCorrectionMinutes = value
        TimeUtils.setGmtCorrectionMinutes(value)
    }

    override fun doReadJson(json: JsonObject?) {
        setGmtCorrectionMinutes(JsonUtils.getInt(json, "gmtCorrectionMinutes", 0))
        storageYoWindowFolder = JsonUtils.getString(json, "storageYoWindowFolder")
        screenSwipeLastUseTimestamp = JsonUtils.getLong(json, "screenSwipeLastUseTimestamp", 0L)
        setToAnimatePhotoLandscapes(JsonUtils.getBoolean(json, "animatePhotoLandscapes", true))
        toShowWaterInPhotoLandscapes = JsonUtils.getBoolean(json, "toShowWaterInPhotoLandscapes", true)
        toShowIceInPhotoLandscapes = JsonUtils.getBoolean(json, "toShowIceInPhotoLandscapes", true)
        immersiveMode = JsonUtils.getBoolean(json, "immersiveMode", false)
        tutorialComplete = JsonUtils.getBoolean(json, "tutorialComplete", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putIntOrDefault(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes, 0)
        JsonUtils.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
        JsonUtils.putBooleanWithDefault(parent, "toShowWaterInPhotoLandscapes", toShowWaterInPhotoLandscapes, true)
        JsonUtils.putBooleanWithDefault(parent, "toShowIceInPhotoLandscapes", toShowIceInPhotoLandscapes, true)
        if (screenSwipeLastUseTimestamp != 0L) JsonUtils.putLong(parent, "screenSwipeLastUseTimestamp", screenSwipeLastUseTimestamp)
        if (!toAnimatePhotoLandscapes) JsonUtils.putBoolean(parent, "animatePhotoLandscapes", false)
        JsonUtils.putBooleanWithDefault(parent, "immersiveMode", immersiveMode, false)
        JsonUtils.putBooleanWithDefault(parent, "tutorialComplete", tutorialComplete, false)
    }
}
