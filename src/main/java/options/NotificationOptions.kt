package options

import android.os.Build
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.putBoolean
import yo.lib.mp.model.options.OptionsNode

/** The ongoing notification's options: whether it is shown, and the temperature in the status bar. */
object NotificationOptions : OptionsNode("notification") {
    private var enabled = true

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        invalidateOnChange(enabled, value)
        enabled = value
    }

    /** The status bar icon shows the temperature (Android 6 and later can draw it as an icon). */
    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= 23

    object Temperature : OptionsNode("temperature") {
        var isEnabled = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = json.getBoolean("enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putBoolean("enabled", isEnabled)
        }
    }

    @JvmField
    val temperature = Temperature

    init {
        addChild(Temperature)
    }

    override fun doReadJson(json: JsonObject?) {
        enabled = json.getBoolean("enabled", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        parent.putBoolean("enabled", enabled)
    }
}
