package settings

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import options.NotificationOptions
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.putBoolean
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode

/**
 * How the ongoing temperature notification shows (options node "notificationView"); whether it is
 * shown at all is [NotificationOptions].
 */
object NotificationSettings : OptionsNode("notificationView") {
    /** One switch; a change marks the options for writing. */
    class Flag(val key: String, val default: Boolean) {
        var isEnabled = default
            set(value) {
                if (field == value) return
                field = value
                NotificationSettings.invalidate()
            }
    }

    @JvmField
    val forecast = Flag("forecast", true)
    @JvmField
    val highPriority = Flag("highPriority", false)
    @JvmField
    val lockScreen = Flag("visibleOnLockScreen", true)
    /** Android blocks the app's notifications or its channel (as last seen). */
    @JvmField
    val blocked = Flag("blocked", false)

    private val flags = listOf(forecast, highPriority, lockScreen, blocked)

    @JvmStatic
    fun isEnabled(): Boolean = NotificationOptions.isEnabled()

    @JvmStatic
    fun isForecastEnabled(): Boolean = forecast.isEnabled

    @JvmStatic
    fun isVisibleOnLockScreen(): Boolean = lockScreen.isEnabled

    @JvmStatic
    fun isBlocked(): Boolean = blocked.isEnabled

    @JvmStatic
    fun setBlocked(value: Boolean) {
        blocked.isEnabled = value
        YoModel.options.apply()
    }

    override fun doReadJson(json: JsonObject?) {
        flags.forEach { it.isEnabled = json.getBoolean(it.key, it.default) }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        flags.forEach { parent.putBoolean(it.key, it.isEnabled) }
    }
}
