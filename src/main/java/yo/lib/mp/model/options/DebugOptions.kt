/*
 * Holds debug settings as a singleton options node, with one child node for parallax settings.
 * Each setter passes the old and new value to invalidateOnChange before storing the new one.
 * doReadJson fills every property from a JSON object and gives each missing key a default, and
 * doWriteJson writes the properties back. Most top-level boolean keys are written with the same
 * default that is used on read. The defaults for nanoMonitor and on depend on the device profile
 * and the debug flags at the moment of the call.
 */
package yo.lib.mp.model.options

import core.DebugFlags
import device.DeviceProfile
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.YoModel

object DebugOptions : OptionsNode("debug") {
    /** The object itself, as Java-style callers name it. */
    val INSTANCE: DebugOptions
        get() = this

    /**
     * Fallback for minHoursToFillScreen when the key is absent from the JSON.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN: Int = 15
    /**
     * Every setter here calls invalidateOnChange with the old and new value before assigning, so
     * the old value is still in the field during that call.
     */
    var isPanelVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isVisibilityVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * The JvmName gives the getter its own JVM name, so it does not clash with the
     * isNanoMonitorVisible() function below.
     */
    @get:JvmName("nanoMonitorVisibleValue")
    var isNanoMonitorVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Renamed for the same reason, because of the isTomorrowVisible() function below.
     */
    @get:JvmName("tomorrowVisibleValue")
    var isTomorrowVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isA: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isB: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isC: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isDebugMode: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The function is renamed on the JVM because the property's getter already takes the name
     * isSplashAdsDisabled.
     */
    @JvmName("isSplashAdsDisabledNow")
    fun isSplashAdsDisabled(): Boolean = isSplashAdsDisabled

    var isSplashAdsDisabled: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var mapServerUrl: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var yoServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var mapServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var locationServiceId: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * The initial value follows YoModel's landscape locking setting at the time this object is
     * created.
     */
    var isLandscapesLockingDisabled: Boolean = isLandscapeLockingDisabledDefault()
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Renamed so the Int getter does not clash with getMinHoursToFillScreen(), which returns a
     * Float.
     */
    @get:JvmName("minHoursToFillScreenValue")
    var minHoursToFillScreen: Int = MIN_HOURS_TO_FILL_SCREEN
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    fun isNanoMonitorVisible(): Boolean = isNanoMonitorVisible

    fun isTomorrowVisible(): Boolean = isTomorrowVisible

    /** The fewest hours the time bar spans (its hour width is set from it). */
    fun getMinHoursToFillScreen(): Float = minHoursToFillScreen.toFloat()

    /**
     * Points at the Parallax object, which init registers as a child node of this one.
     */
    @JvmField
    var parallax: Parallax = Parallax
    init {
        addChild(parallax)
    }

    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonUtils.getBoolean(json, "panel", false)
        isVisibilityVisible = JsonUtils.getBoolean(json, "visibility", false)
        // The default is on only when the device supports the nano monitor and DebugFlags.isDebug
        // is set.
        isNanoMonitorVisible = JsonUtils.getBoolean(json, "nanoMonitor", DeviceProfile.deviceInfo.isNanoMonitorSupported() && DebugFlags.isDebug)
        isTomorrowVisible = JsonUtils.getBoolean(json, "tomorrowVisible", false)
        isA = JsonUtils.getBoolean(json, "a", false)
        isB = JsonUtils.getBoolean(json, "b", false)
        isC = JsonUtils.getBoolean(json, "c", false)
        // When absent, debug mode follows DebugFlags.isDebug; it is written with the same default,
        // so a stored value survives a round trip.
        isDebugMode = JsonUtils.getBoolean(json, "on", DebugFlags.isDebug)
        isLandscapesLockingDisabled = JsonUtils.getBoolean(json, "isLandscapesLockingDisabled", isLandscapeLockingDisabledDefault())
        isSplashAdsDisabled = JsonUtils.getBoolean(json, "isSplashAdsDisabled", false)
        // String keys are read with no default passed in.
        yoServerName = JsonUtils.getString(json, "yoserverName")
        mapServerName = JsonUtils.getString(json, "mapServerName")
        mapServerUrl = JsonUtils.getString(json, "mapServerUrl")
        locationServiceId = JsonUtils.getString(json, "locationServiceId")
        // Falls back to 15 when the key is missing.
        minHoursToFillScreen = JsonUtils.getInt(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBooleanWithDefault(parent, "panel", isPanelVisible, false)
        JsonUtils.putBooleanWithDefault(parent, "visibility", isVisibilityVisible, false)
        // Written with the read default, so a turned-off monitor stays off after reload.
        JsonUtils.putBooleanWithDefault(parent, "nanoMonitor", isNanoMonitorVisible, DeviceProfile.deviceInfo.isNanoMonitorSupported() && DebugFlags.isDebug)
        JsonUtils.putBooleanWithDefault(parent, "tomorrowVisible", isTomorrowVisible, false)
        JsonUtils.putBooleanWithDefault(parent, "a", isA, false)
        JsonUtils.putBooleanWithDefault(parent, "b", isB, false)
        JsonUtils.putBooleanWithDefault(parent, "c", isC, false)
        JsonUtils.putBooleanWithDefault(parent, "on", isDebugMode, DebugFlags.isDebug)
        JsonUtils.putBooleanWithDefault(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonUtils.putBooleanWithDefault(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        JsonUtils.putString(parent, "yoserverName", yoServerName)
        JsonUtils.putString(parent, "mapServerName", mapServerName)
        JsonUtils.putString(parent, "mapServerUrl", mapServerUrl)
        JsonUtils.putString(parent, "locationServiceId", locationServiceId)
        // Written with putInt and no default passed, unlike the booleans above.
        JsonUtils.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }

    /**
     * Landscape locking counts as disabled by default exactly when YoModel reports that it is not
     * enabled.
     */
    private fun isLandscapeLockingDisabledDefault(): Boolean {
        return !YoModel.isLandscapeLockingEnabled()
    }

    /**
     * Parallax settings; a quality of -1 and a NaN focus and speed are the values used when
     * nothing is set or read.
     */
    object Parallax: OptionsNode("parallax") {
        var isPanelVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isEnabled: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var radius: Point2? = null
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var quality: Int = -1
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var focus: Float = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isRadiusLocked: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isSpeedVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var speedRps: Float = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonUtils.getBoolean(json, "panel", false)
            isEnabled = JsonUtils.getBoolean( json, "enabled", false)
            // A missing quality reads as -1 and a missing focus or speedRps reads as NaN, matching
            // the initial values.
            quality = JsonUtils.getInt(json, "quality", -1)
            focus = JsonUtils.getFloat(json, "focus", Float.NaN)
            val radiusJson = JsonUtils.getObject(json, "radius")
            // Without a radius object the current radius is kept, not reset to null.
            if (radiusJson != null) {
                radius = Point2(JsonUtils.readFloat(radiusJson, "x"),
                    JsonUtils.readFloat(radiusJson, "y"))
            }
            isRadiusLocked = JsonUtils.getBoolean( json, "radiusLock", false)
            isSpeedVisible = JsonUtils.getBoolean( json, "speedVisible", false)
            speedRps = JsonUtils.getFloat(json, "speedRps", Float.NaN)
        }

        /**
         * Unlike the top-level node, every value here is written with plain put calls and no
         * default.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "panel", isPanelVisible)
            JsonUtils.putBoolean(parent, "enabled", isEnabled)
            JsonUtils.putInt(parent, "quality", quality)
            JsonUtils.putFloat(parent, "focus", focus)

            val radius = radius
            // A null radius writes no radius entry, and doReadJson then leaves the radius
            // unchanged.
            if (radius != null) {
                val radiusJson = JsonUtils.mapFactory.addChildMap(parent, "radius")
                JsonUtils.putFloat(radiusJson, "x", radius.x)
                JsonUtils.putFloat(radiusJson, "y", radius.y)
            }
            JsonUtils.putBoolean(parent, "radiusLock", isRadiusLocked)
            JsonUtils.putBoolean(parent, "speedVisible", isSpeedVisible)
            JsonUtils.putFloat(parent, "speedRps", speedRps)
        }
    }
}
