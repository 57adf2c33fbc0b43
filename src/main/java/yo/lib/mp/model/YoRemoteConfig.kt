package yo.lib.mp.model

import rs.lib.mp.event.Signal

/**
 * Values the server may change without a release (flags, sale percent, ...); until the config is
 * downloaded the defaults hold.
 */
class YoRemoteConfig {
    @JvmField
    val onChange = Signal<Any?>()

    private val values = HashMap<String, String>(DEFAULTS)

    /** Sets the values from a downloaded config and tells the listeners. */
    fun setValues(map: Map<String, String>) {
        values.putAll(map)
        wasDownloaded = true
        onChange.dispatch(null)
    }

    fun getString(key: String): String? = values[key]

    fun getBoolean(key: String): Boolean = values[key]?.toBoolean() ?: false

    fun getCanUnlockForRu(): Boolean = getBoolean(CAN_UNLOCK_FOR_RU)

    /** The sale discount percent, 0 when there is no sale. */
    val discountPercent: Int
        get() = values[DISCOUNT_PERCENT]?.toIntOrNull() ?: 0

    companion object {
        const val CAN_UNLOCK_FOR_RU = "can_unlock_for_ru"
        const val DISCOUNT_PERCENT = "discount_percent"
        private val DEFAULTS = mapOf(CAN_UNLOCK_FOR_RU to "false", DISCOUNT_PERCENT to "0")

        private var wasDownloaded = false

        @JvmStatic
        fun wasDownloaded(): Boolean = wasDownloaded
    }
}
