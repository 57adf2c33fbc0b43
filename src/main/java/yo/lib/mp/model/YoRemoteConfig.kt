package yo.lib.mp.model

import core.Clock
import remoteconfig.RemoteConfigService
import rs.lib.mp.event.Signal
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.Task

/**
 * Values the server may change without a release (flags, sale percent, ...); until the config is
 * downloaded the defaults hold.
 */
class YoRemoteConfig {
    @JvmField
    val onChange = Signal<Any?>()

    private val values = HashMap<String, String>(DEFAULTS)

    /** The remote config backend. */
    val service = RemoteConfigService()

    private var lastDownloadAttempt = 0L

    /** A download is due when none was made in the last [DOWNLOAD_INTERVAL_MS]. */
    val isDownloadRequired: Boolean
        get() = Clock.time() - lastDownloadAttempt >= DOWNLOAD_INTERVAL_MS

    /** Sets defaults (e.g. from the defaults XML) for the keys that have no downloaded value. */
    fun setDefaults(map: Map<String, String>) {
        for ((k, v) in map) if (!downloadedKeys.contains(k)) values[k] = v
    }

    private val downloadedKeys = HashSet<String>()

    /** Downloads the config from the backend; its attempt time is recorded at start. */
    fun createDownloadTask(): Task {
        val task = service.createDownloadTask()
        task.onStartSignal.addOnce(EventListener<TaskEvent> { lastDownloadAttempt = Clock.time() })
        return task
    }

    /** Sets the values from a downloaded config and tells the listeners. */
    fun setValues(map: Map<String, String>) {
        values.putAll(map)
        downloadedKeys.addAll(map.keys)
        wasDownloaded = true
        onChange.dispatch(null)
    }

    fun getString(key: String): String? = values[key]

    fun getBoolean(key: String): Boolean = values[key]?.toBoolean() ?: false

    fun getCanUnlockForRu(): Boolean = getBoolean(CAN_UNLOCK_FOR_RU)

    /** The share (percent) of a photo the sky mask of medium confidence may cover. */
    fun getMedMaskPercent(): Int = values[MED_MASK_PERCENT]?.toIntOrNull() ?: 0

    /** The sale discount percent, 0 when there is no sale. */
    val discountPercent: Int
        get() = values[DISCOUNT_PERCENT]?.toIntOrNull() ?: 0

    companion object {
        const val CAN_UNLOCK_FOR_RU = "can_unlock_for_ru"
        const val DISCOUNT_PERCENT = "discount_percent"
        const val MED_MASK_PERCENT = "med_mask_percent"
        private val DEFAULTS = mapOf(CAN_UNLOCK_FOR_RU to "false", DISCOUNT_PERCENT to "0", MED_MASK_PERCENT to "50")

        private var wasDownloaded = false

        const val DOWNLOAD_INTERVAL_MS = 12 * 60 * 60 * 1000L

        @JvmStatic
        fun wasDownloaded(): Boolean = wasDownloaded
    }
}
