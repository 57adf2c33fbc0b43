package yo.lib.mp.model.landscape

import core.Clock
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import time.TimeUtils

/**
 * One landscape of the catalogue: its id (the id of a native landscape, or the
 * file/content URL of a landscape on the device), its manifest once loaded, where its files lie,
 * and its trial state. A landscape with a trial day counter is locked once the trial is over;
 * rewardedTrial marks a trial earned by watching a video.
 */
class LandscapeInfo(val id: String) {
    private var _manifest: LandscapeManifest? = null

    var manifest: LandscapeManifest
        @JvmName("manifestValue") get() = checkNotNull(_manifest) { "LandscapeInfo.manifest is not loaded, id=$id" }
        @JvmName("assignManifest") set(value) {
            _manifest = value
            hasManifest = true
            value.id = id
            _defaultView = null
            delta().manifest = true
        }

    fun setManifest(value: LandscapeManifest) {
        manifest = value
    }

    /** True once the manifest is set (a field for Java callers). */
    @JvmField
    var hasManifest = false

    /** Whether the landscape is new in the showcase, and whether the user has been told of it. */
    var isNew = false
    var isNotified = false

    /** The side of the street traffic keeps to: 2 right (the default), 1 left. */
    var trafficSide = 2

    /** The folder of the landscape's files on this device, when it has one. */
    var localPath: String? = null

    /** Days the trial lasts; 0 means the landscape has no trial (or the trial is used up). */
    var trialDaysCounter = 0

    /** When the trial started (ms since the epoch); 0 when it has not started. */
    var trialTimestamp = 0L

    var rewardedTrial = false
        @JvmName("rewardedTrialSet") set

    fun getManifest(): LandscapeManifest = manifest

    fun isRewardedTrial(): Boolean = rewardedTrial

    fun setRewardedTrial(value: Boolean) {
        rewardedTrial = value
    }

    /** Set when the server has a newer version: the cached files are deleted before the next load. */
    var isRedownloadPending = false

    /** Until when (GMT ms) the cached files of a remote landscape are kept; TimeUtils.NaN when not set. */
    var filesExpirationGmt = TimeUtils.NaN

    /** When (GMT ms) the server was last asked for a newer version; TimeUtils.NaN when never. */
    var serverVersionCheckTimestamp = TimeUtils.NaN

    /** Dispatched by apply() after the info was changed, with a [LandscapeInfoDelta]. */
    val onChange = Signal<DeltaEvent>()

    private var pendingDelta: LandscapeInfoDelta? = null
    private val threadController: ThreadController = Clock.thread()
    private val orientationInfos = HashMap<Int, OrientationInfo>()
    private var _defaultView: LandscapeViewInfo? = null

    /** The info this one copies on the main thread; itself when it lives there. */
    var mainInfo: LandscapeInfo = this

    /** The manifest's default view. */
    val defaultView: LandscapeViewInfo
        get() = _defaultView ?: LandscapeViewInfo(this, manifest.defaultView).also { _defaultView = it }

    fun getThreadController(): ThreadController = threadController

    /** The views of the landscape's manifest; empty while the manifest is not loaded. */
    val views: List<LandscapeViewInfo>
        get() = if (!hasManifest) emptyList() else manifest.views.map { if (it === manifest.defaultView) defaultView else LandscapeViewInfo(this, it) }

    /** The view of the manifest with this id, null when the landscape has none such. */
    fun findViewById(viewId: String?): LandscapeViewInfo? = views.firstOrNull { it.id == viewId }

    /** How many times the landscape was opened. */
    var openCounter = 0

    /** Values the landscape's own parts keep with its info (e.g. when they last showed something rare). */
    var customJson: kotlinx.serialization.json.JsonObject? = null
        set(value) {
            field = value
            delta()
        }

    /** True when this copy was linked to a main info that has a manifest (see [syncToMainInfo]). */
    fun isMainInfoAvailable(): Boolean = mainInfo.hasManifest

    /** A task filling this copy from the main info of the same id (see LandscapeInfoSyncTask). */
    fun syncToMainInfo(): Task = LandscapeInfoSyncTask(this)

    /** The user's state of the landscape in an orientation (1 portrait, 2 landscape). */
    fun getOrientationInfo(orientation: Int): OrientationInfo =
        orientationInfos.getOrPut(orientation) { OrientationInfo() }

    private var reloadPending = false

    /** Marks the info stale: its manifest is read again from the folder before the next use. */
    fun setReloadPending(value: Boolean) {
        reloadPending = value
    }

    fun isReloadPending(): Boolean = reloadPending

    /** The changes gathered for the next apply(), to mark what changed. */
    fun requestDelta(): LandscapeInfoDelta = delta()

    private fun delta(): LandscapeInfoDelta = pendingDelta ?: LandscapeInfoDelta(this).also { pendingDelta = it }

    /** Marks the whole info changed, to be told by the next apply(). */
    fun invalidateAll() {
        delta().all = true
    }

    /** Whether changes were made since the last apply(). */
    val isChangePending: Boolean
        get() = pendingDelta != null

    /** Tells the listeners that the changes made to this info are complete. */
    fun apply() {
        val d = delta()
        pendingDelta = null
        // A change no finer flag names (trial, paths...) is told as all.
        if (!d.manifest && !d.transform) d.all = true
        onChange.dispatch(DeltaEvent("change", d))
    }

    /** Drops the listeners of a copy that is no longer used. */
    fun dispose() {
        onChange.clear()
        orientationInfos.clear()
    }

    companion object {
        /** The id as stored: without a trailing slash. */
        @JvmStatic
        fun normalizeId(id: String?): String? = id?.trimEnd('/')

        /** A landscape of the landscape server: its id is an http(s) url. */
        @JvmStatic
        fun isRemote(id: String?): Boolean =
            id != null && (id.startsWith("http://") || id.startsWith("https://"))

        /** True for a landscape opened by the storage access framework (a content:// URL). */
        @JvmStatic
        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content://")

        /** True for a landscape bundled in the app's assets (an assets:// URL). */
        @JvmStatic
        fun isAssetsUrl(id: String?): Boolean = id != null && id.startsWith("assets://")

        /** A landscape kept in a file on the device (a file:// URL). */
        @JvmStatic
        fun isLocal(id: String?): Boolean = id != null && id.startsWith("file://")

        /** A landscape built into the app. */
        @JvmStatic
        fun isNative(id: String?): Boolean = NativeLandscapeIds.isNative(id)
    }

    /** The user's state of the landscape in one orientation. */
    class OrientationInfo {
        var transform: LandscapeTransform? = null
    }
}
