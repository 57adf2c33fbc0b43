/*
 * Holds the sound volume, stored as the "volume" float under "sound" and defaulting to 0.5 when
 * absent.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getFloat
import rs.lib.mp.json.putFloat

object SoundOptions: OptionsNode("sound")  {
    const val VOLUME = 0.5f

    var volume: Float = VOLUME
    set(value) {
        // Compares against the old field before assigning, so rewriting the same value does not
        // invalidate.
        invalidateOnChange(field, value)
        field = value
    }

    override fun doReadJson(json: JsonObject?) {
        volume = json.getFloat("volume", VOLUME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        parent.putFloat("volume", volume)
    }
}
