/*
 * Keeps the app-wide options under the "general" node: flags, timestamps, sets of seen ids and the
 * session count at which each offer is due, with HaveFunOptions, three GuideState guides and
 * AppUpdateOptions attached as child nodes by addChild. The setters give the old and the new value
 * to invalidateOnChange, or call invalidate after a set or map really changed, before the new
 * value is stored. doReadJson rebuilds the fields from a JSON object, taking a default for each
 * missing key and clearing the collections first. doWriteJson leaves out the values that equal
 * those defaults, so the read and write defaults must stay the same.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import rs.lib.mp.json.JsonUtils
import time.TimeUtils

/**
 * General options under the "general" node: the clock correction that the weather server's time
 * gives, and the storage folder the user picked for landscapes.
 */
object GeneralOptions : OptionsNode("general") {
    /** The object itself, as Java-style callers name it. */
    val INSTANCE: GeneralOptions
        get() = this

    /** Minutes added to the device clock; also set on TimeUtils so that times use it. */
    var gmtCorrectionMinutes: Int = 0
        /**
         * The setter is private so that every change goes through setGmtCorrectionMinutes, which
         * also hands the value to TimeUtils; setting the field alone would leave the two out of
         * step.
         */
        private set

    /** The tree uri of the landscape folder the user gave access to; null when none. */
    var storageYoWindowFolder: String? = null
        set(value) {
            // invalidateOnChange needs the old value, so it must be called while field still holds
            // it; swapping the two lines would pass the new value twice.
            invalidateOnChange(field, value)
            field = value
        }

    /** When the user last chose "rate" in the menu (GMT ms); 0 when never. */
    var rateClickedGmt: Long = 0L
        /**
         * The setter gets another JVM name because the function setRateClickedGmt further down
         * would otherwise have the same JVM signature.
         */
        @JvmName("setRateClickedGmtValue")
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

    /**
     * Renamed on the JVM, because the property haveFun already produces a getter named getHaveFun.
     */
    @JvmName("haveFunOptions")
    fun getHaveFun(): HaveFunOptions = haveFun

    /**
     * Init blocks and property initializers run in the order they are written, so this runs after
     * haveFun is set.
     */
    init {
        addChild(HaveFunOptions)
    }

    /**
     * Read and written under the key "animatePhotoLandscapes", not under this field's name.
     */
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

    /**
     * Like rateSeenGmt, radarLastUseTimestamp and the two alert flags, these have no property
     * setters; doReadJson assigns them directly.
     */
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

    val authoredLandscapesAndroidQMigrationGuide = GuideState("authoredLandscapesAndroidQMigrationGuide")
    val backgroundLocationDisabledGuide = GuideState("backgroundLocationDisabledGuide")
    val paymentIsBackSoonRuGuide = GuideState("paymentIsBackSoonRuGuide")
    val appUpdate: AppUpdateOptions = AppUpdateOptions

    /**
     * Must come after the three GuideState values are declared; placed above them, it would run
     * before they are initialized and add null children.
     */
    init {
        addChild(authoredLandscapesAndroidQMigrationGuide)
        addChild(backgroundLocationDisabledGuide)
        addChild(paymentIsBackSoonRuGuide)
        addChild(AppUpdateOptions)
    }

    /**
     * LinkedHashSet keeps the order in which ids were added, and doWriteJson writes the array in
     * that order.
     */
    private val seenFeatures = LinkedHashSet<String>()

    /** The landscape follows the device's tilt. */
    class Parallax(private val owner: GeneralOptions) {
        var isEnabled = true
            set(value) {
                // The nested class has no state of its own to save and reports its change through
                // the owning options node.
                owner.invalidateOnChange(field, value)
                field = value
            }
    }

    val parallax = Parallax(this)

    /** The native landscapes the user has seen (opened at least once). */
    class SeenLandscapes(private val owner: GeneralOptions) {
        // doReadJson fills this set directly, without invalidate; only setNativeLandscapeSeen
        // reports a change.
        val ids = LinkedHashSet<String>()

        fun isNativeLandscapeSeen(id: String): Boolean = ids.contains(id)

        fun setNativeLandscapeSeen(id: String) {
            // add returns false for an id already in the set, so a repeat call does not invalidate
            // the node.
            if (ids.add(id)) owner.invalidate()
        }
    }

    val seenLandscapes = SeenLandscapes(this)

    @JvmStatic
    var wasAnyLandscapeSelected = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var werePhotoLandscapesUpgradedForYoWindow_2_4 = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var wereRegionsUpgradedForYoWindow_2_7 = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** Offer [id] is next due at session [count]; -1 cancels it. */
    fun setNextOfferLaunchCount(id: String, count: Long) {
        // A count equal to the stored one changes nothing and is skipped. An id with no entry
        // gives null, which never equals a Long, so its count is always stored. Example: with the
        // session count at 10, scheduleNextLaunchOffer(id, 3) stores 13 and
        // resetNextOfferLaunch(id) stores 10.
        if (nextOfferLaunchCounts[id] == count) return
        nextOfferLaunchCounts[id] = count
        invalidate()
    }

    /** Offer [id] is due again now: at the current session. */
    @JvmStatic
    fun resetNextOfferLaunch(id: String) = setNextOfferLaunchCount(id, GeneralSettings.getActivitySessionCount())

    /** Offer [id] is next due [launches] sessions from now. */
    fun scheduleNextLaunchOffer(id: String, launches: Int) = setNextOfferLaunchCount(id, GeneralSettings.getActivitySessionCount() + launches)
    /**
     * Kept in insertion order; it is written as the JSON object "nextOfferLaunchCount", one number
     * per offer id.
     */
    private val nextOfferLaunchCounts = LinkedHashMap<String, Long>()

    /** The version code the app had when it was installed. */
    var installVersionCode = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isTutorialInspectorComplete = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var toShowExternalStorageAlert = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var ruSubscriptionOffered = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    val isRuSubscriptionOffered: Boolean
        get() = ruSubscriptionOffered
    var notificationPermissionRequested = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    val isNotificationPermissionRequested: Boolean
        get() = notificationPermissionRequested
    var wasOpenAnyLandscapeSeen = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var wasPhotoLandscapeMade = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    private var rateSeenGmt = 0L

    fun wasFeatureSeen(id: String): Boolean = seenFeatures.contains(id)

    /**
     * A feature already in the set is not added again and does not invalidate the node.
     */
    fun markFeatureSeen(id: String) {
        if (seenFeatures.add(id)) invalidate()
    }

    /** The session count at which the offer [id] is next due; -1 when none is scheduled. */
    fun getNextOfferLaunchCount(id: String): Long = nextOfferLaunchCounts[id] ?: -1L

    fun setRateSeenGmt(value: Long) {
        invalidateOnChange(rateSeenGmt, value)
        rateSeenGmt = value
    }

    fun setRateClickedGmt(value: Long) {
        rateClickedGmt = value
    }

    @JvmName("setWasPhotoLandscapeMadeOf")
    fun setWasPhotoLandscapeMade(value: Boolean) {
        wasPhotoLandscapeMade = value
    }

    @JvmName("backgroundLocationDisabledGuideOf")
    fun getBackgroundLocationDisabledGuide(): GuideState = backgroundLocationDisabledGuide

    /** When the user last opened the radar (GMT ms); 0 when never. */
    private var radarLastUseTimestamp = 0L

    fun setRadarLastUseTimestamp(value: Long) {
        invalidateOnChange(radarLastUseTimestamp, value)
        radarLastUseTimestamp = value
    }

    /** Warn when both the free and the full edition are installed. */
    private var toShowUnlimitedVsFreeAlert = true

    fun getToShowUnlimitedVsFreeAlert(): Boolean = toShowUnlimitedVsFreeAlert

    /** Ask before leaving the app with back. */
    private var toShowExitConfirmation = true

    fun getToShowExitConfirmation(): Boolean = toShowExitConfirmation

    /**
     * Property setters and set functions are used wherever this file has them. For example,
     * setGmtCorrectionMinutes also updates TimeUtils, so the stored correction takes effect as
     * soon as the options are read.
     */
    override fun doReadJson(json: JsonObject?) {
        radarLastUseTimestamp = JsonUtils.getLong(json, "radarLastUseTimestamp", 0L)
        toShowUnlimitedVsFreeAlert = JsonUtils.getBoolean(json, "toShowUnlimitedVsFreeAlert", true)
        toShowExitConfirmation = JsonUtils.getBoolean(json, "toShowExitConfirmation", true)
        setGmtCorrectionMinutes(JsonUtils.getInt(json, "gmtCorrectionMinutes", 0))
        installVersionCode = JsonUtils.getInt(json, "installVersionCode", 0)
        parallax.isEnabled = JsonUtils.getBoolean(json, "parallax", true)
        wasAnyLandscapeSelected = JsonUtils.getBoolean(json, "wasAnyLandscapeSelected", false)
        werePhotoLandscapesUpgradedForYoWindow_2_4 = JsonUtils.getBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = JsonUtils.getBoolean(json, "wereRegionsUpgradedForYoWindow_2_7", false)
        // The collections are cleared before they are filled, so a read replaces their contents
        // rather than merging. A missing array or object leaves them empty.
        seenLandscapes.ids.clear()
        // jsonPrimitive throws on an element that is not a primitive, such as a nested array or
        // object.
        JsonUtils.getArray(json, "seenLandscapes")?.forEach { seenLandscapes.ids.add(it.jsonPrimitive.content) }
        isTutorialInspectorComplete = JsonUtils.getBoolean(json, "tutorialInspectorComplete", false)
        toShowExternalStorageAlert = JsonUtils.getBoolean(json, "toShowExternalStorageAlert", true)
        ruSubscriptionOffered = JsonUtils.getBoolean(json, "ruSubscriptionOffered", false)
        notificationPermissionRequested = JsonUtils.getBoolean(json, "notificationPermissionRequested", false)
        wasOpenAnyLandscapeSeen = JsonUtils.getBoolean(json, "wasOpenAnyLandscapeSeen", false)
        wasPhotoLandscapeMade = JsonUtils.getBoolean(json, "wasPhotoLandscapeMade", false)
        rateSeenGmt = JsonUtils.getLong(json, "rateSeenGmt", 0L)
        seenFeatures.clear()
        JsonUtils.getArray(json, "seenFeatures")?.forEach { seenFeatures.add(it.jsonPrimitive.content) }
        nextOfferLaunchCounts.clear()
        // .long throws when the value cannot be parsed as a number, so a malformed entry fails the
        // whole read.
        JsonUtils.getObject(json, "nextOfferLaunchCount")?.forEach { (k, v) -> nextOfferLaunchCounts[k] = v.jsonPrimitive.long }
        storageYoWindowFolder = JsonUtils.getString(json, "storageYoWindowFolder")
        screenSwipeLastUseTimestamp = JsonUtils.getLong(json, "screenSwipeLastUseTimestamp", 0L)
        rateClickedGmt = JsonUtils.getLong(json, "rateClickedGmt", 0L)
        setToAnimatePhotoLandscapes(JsonUtils.getBoolean(json, "animatePhotoLandscapes", true))
        toShowWaterInPhotoLandscapes = JsonUtils.getBoolean(json, "toShowWaterInPhotoLandscapes", true)
        toShowIceInPhotoLandscapes = JsonUtils.getBoolean(json, "toShowIceInPhotoLandscapes", true)
        immersiveMode = JsonUtils.getBoolean(json, "immersiveMode", false)
        tutorialComplete = JsonUtils.getBoolean(json, "tutorialComplete", false)
    }

    /**
     * Each key is written only when its value differs from the default that doReadJson uses for
     * it. For example, toShowExitConfirmation defaults to true and is written only as false.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        if (radarLastUseTimestamp != 0L) JsonUtils.putLong(parent, "radarLastUseTimestamp", radarLastUseTimestamp)
        if (!toShowUnlimitedVsFreeAlert) JsonUtils.putBoolean(parent, "toShowUnlimitedVsFreeAlert", false)
        if (!toShowExitConfirmation) JsonUtils.putBoolean(parent, "toShowExitConfirmation", false)
        JsonUtils.putIntOrDefault(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes, 0)
        JsonUtils.putIntOrDefault(parent, "installVersionCode", installVersionCode, 0)
        JsonUtils.putBooleanWithDefault(parent, "parallax", parallax.isEnabled, true)
        JsonUtils.putBooleanWithDefault(parent, "wasAnyLandscapeSelected", wasAnyLandscapeSelected, false)
        JsonUtils.putBooleanWithDefault(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4, false)
        JsonUtils.putBooleanWithDefault(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7, false)
        // Empty collections are left out; doReadJson then finds no key and keeps them empty after
        // clearing.
        if (seenLandscapes.ids.isNotEmpty()) parent["seenLandscapes"] = JsonArray(seenLandscapes.ids.map { JsonPrimitive(it) })
        JsonUtils.putBooleanWithDefault(parent, "tutorialInspectorComplete", isTutorialInspectorComplete, false)
        JsonUtils.putBooleanWithDefault(parent, "toShowExternalStorageAlert", toShowExternalStorageAlert, true)
        JsonUtils.putBooleanWithDefault(parent, "ruSubscriptionOffered", ruSubscriptionOffered, false)
        JsonUtils.putBooleanWithDefault(parent, "notificationPermissionRequested", notificationPermissionRequested, false)
        JsonUtils.putBooleanWithDefault(parent, "wasOpenAnyLandscapeSeen", wasOpenAnyLandscapeSeen, false)
        JsonUtils.putBooleanWithDefault(parent, "wasPhotoLandscapeMade", wasPhotoLandscapeMade, false)
        if (rateSeenGmt != 0L) JsonUtils.putLong(parent, "rateSeenGmt", rateSeenGmt)
        if (seenFeatures.isNotEmpty()) parent["seenFeatures"] = JsonArray(seenFeatures.map { JsonPrimitive(it) })
        if (nextOfferLaunchCounts.isNotEmpty()) parent["nextOfferLaunchCount"] = JsonObject(nextOfferLaunchCounts.mapValues { JsonPrimitive(it.value) })
        JsonUtils.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
        JsonUtils.putBooleanWithDefault(parent, "toShowWaterInPhotoLandscapes", toShowWaterInPhotoLandscapes, true)
        JsonUtils.putBooleanWithDefault(parent, "toShowIceInPhotoLandscapes", toShowIceInPhotoLandscapes, true)
        if (screenSwipeLastUseTimestamp != 0L) JsonUtils.putLong(parent, "screenSwipeLastUseTimestamp", screenSwipeLastUseTimestamp)
        if (rateClickedGmt != 0L) JsonUtils.putLong(parent, "rateClickedGmt", rateClickedGmt)
        // The key differs from the field name and must match the one read at
        // "animatePhotoLandscapes".
        if (!toAnimatePhotoLandscapes) JsonUtils.putBoolean(parent, "animatePhotoLandscapes", false)
        JsonUtils.putBooleanWithDefault(parent, "immersiveMode", immersiveMode, false)
        JsonUtils.putBooleanWithDefault(parent, "tutorialComplete", tutorialComplete, false)
    }
}
