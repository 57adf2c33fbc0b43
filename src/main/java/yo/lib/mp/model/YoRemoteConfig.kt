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
class YoRemoteConfig() {
    /** The platform's config source; the backend is used when there is none. */
    var repository: tracking.IRemoteConfigRepository? = null
        private set

    constructor(repository: tracking.IRemoteConfigRepository) : this() {
        this.repository = repository
    }

    /** Downloads the config when one is due (always with [DEBUG_NO_CACHE]). */
    fun start() {
        if (DEBUG_NO_CACHE || isDownloadRequired) createDownloadTask().start()
    }

    @JvmField
    val onChange = Signal<Any?>()

    private val values = HashMap<String, String>(DEFAULTS)

    /** The remote config backend. */
    val service = RemoteConfigService()

    internal var lastDownloadAttempt = 0L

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
        val task = repository?.createDownloadTask() ?: service.createDownloadTask()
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

    /** The base url of the weather radar's map tiles (e.g. https://radar.<root domain>). */
    fun getForecaRadarBaseUrl(): String = getString(FORECA_RADAR_BASE_URL) ?: "https://radar." + YoModel.getRootDomain()

    fun getBoolean(key: String): Boolean = values[key]?.toBoolean() ?: false

    fun getLongParameter(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    /**
     * How old the [kind] ("current" or "forecast") weather may be when the user enters the app
     * before it is downloaded again, in ms; -1: never on entrance. Default 10 min current, 1 h forecast.
     */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(kind: String): Long =
        values["weather_download_on_user_entrance_timeout_ms_$kind"]?.toLongOrNull()
            ?: if (kind == "current") 10 * 60 * 1000L else 60 * 60 * 1000L

    /** Widgets and the notification may keep their weather up to date in the background. */
    fun isAggressiveBackgroundDownloadAllowed(): Boolean = getBoolean("aggressive_background_download")

    /** Weather of [providerId] is downloaded less often in the background (comma list "limited_background_providers"). */
    fun isProviderLimitedInBackground(providerId: String?): Boolean =
        providerId != null && getString("limited_background_providers")?.split(',')?.map { it.trim() }?.contains(providerId) == true

    /** This version is too old: the user must update before using the app. */
    fun isMandatoryUpdateRequired(): Boolean = getBoolean("mandatory_update")

    fun getCanUnlockForRu(): Boolean = getBoolean(CAN_UNLOCK_FOR_RU)

    /** A promo event of the RuStore build is running; rustorePromoEventId names it. */
    val isRustorePromoEvent: Boolean
        get() = getBoolean("rustore_promo_event")

    val rustorePromoEventId: String
        get() = getString("rustore_promo_event_id") ?: ""

    /** A newer release than this one is out (release_version_code). */
    val isNewReleaseAvailable: Boolean
        get() = getReleaseVersionCode() > yo.lib.mp.model.options.GeneralSettings.lastVersionCode

    fun getReleaseVersionCode(): Int = getString("release_version_code")?.toIntOrNull() ?: 0

    /** The share (percent) of a photo the sky mask of medium confidence may cover. */
    fun getMedMaskPercent(): Int = values[MED_MASK_PERCENT]?.toIntOrNull() ?: 0

    /** The sale discount percent, 0 when there is no sale. */
    val discountPercent: Int
        get() = values[DISCOUNT_PERCENT]?.toIntOrNull() ?: 0

    companion object {
        const val CAN_UNLOCK_FOR_RU = "can_unlock_for_ru"
        const val DISCOUNT_PERCENT = "discount_percent"
        const val MED_MASK_PERCENT = "med_mask_percent"
        const val FORECA_RADAR_BASE_URL = "foreca_radar_base_url"

        private val DEFAULTS = mapOf(CAN_UNLOCK_FOR_RU to "false", DISCOUNT_PERCENT to "0", MED_MASK_PERCENT to "50")

        private var wasDownloaded = false

        const val DOWNLOAD_INTERVAL_MS = 12 * 60 * 60 * 1000L

        @JvmStatic
        fun wasDownloaded(): Boolean = wasDownloaded

        /** The config is downloaded on every start, ignoring the download interval. */
        @JvmField
        var DEBUG_NO_CACHE = false

        /** Makes the next start download the config (after an upgrade). */
        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            YoModel.remoteConfig.lastDownloadAttempt = 0L
        }
    }
}
