/*
 * Keeps one guide's state as its own options node, named by the caller: whether it is still to be
 * shown, a timestamp and a countdown. AppUpdateOptions keeps the release version code last
 * offered. Both read each key with a default and write it only when it differs from that default.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/** A guide's reminder state: whether it is still offered, when it was last shown, days left. */
class GuideState(name: String) : OptionsNode(name) {
    /**
     * Each setter hands the old and new value to invalidateOnChange before storing.
     */
    var toShow = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var timestamp = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var countdown = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Renamed on the JVM to avoid clashing with the setter of the timestamp property.
     */
    @JvmName("setTimestampOf")
    fun setTimestamp(value: Long) {
        timestamp = value
    }

    override fun doReadJson(json: JsonObject?) {
        toShow = JsonUtils.getBoolean(json, "toShow", true)
        timestamp = JsonUtils.getLong(json, "timestamp", 0L)
        countdown = JsonUtils.getInt(json, "countdown", 0)
    }

    /**
     * Keys holding their defaults are left out, and doReadJson restores those same defaults.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        if (!toShow) JsonUtils.putBoolean(parent, "toShow", false)
        if (timestamp != 0L) JsonUtils.putLong(parent, "timestamp", timestamp)
        if (countdown != 0) JsonUtils.putInt(parent, "countdown", countdown)
    }
}

/** The in-app update offer: the release version code last offered. */
object AppUpdateOptions : OptionsNode("appUpdate") {
    var lastOfferVersionCode = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        lastOfferVersionCode = JsonUtils.getInt(json, "lastOfferVersionCode", 0)
    }

    /**
     * Zero means no offer yet and is left out of the JSON.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        if (lastOfferVersionCode != 0) JsonUtils.putInt(parent, "lastOfferVersionCode", lastOfferVersionCode)
    }
}
