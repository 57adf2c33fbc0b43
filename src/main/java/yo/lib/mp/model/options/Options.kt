package yo.lib.mp.model.options

import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils

/**
 * The root of the options tree. A change marks it invalid; [apply] then tells the listeners once
 * and writes the whole tree as JSON to [file], when one is set.
 */
class Options : OptionsNode("options") {
    @JvmField
    val onChange = Signal<Any?>()

    /** Where the options JSON is kept; null keeps them in memory only. */
    var file: File? = null

    var isLoaded = false
        private set

    var isInvalid = false
        private set

    init {
        addChild(GeneralOptions)
        addChild(DebugOptions)
        addChild(SoundOptions)
        addChild(UiOptions)
        addChild(UserWeatherOptions)
        addChild(WeatherOptions)
        addChild(GameOptions)
    }

    override fun invalidate() {
        isInvalid = true
    }

    /** Reads the options from [file]; a missing or broken file gives the defaults. */
    fun load() {
        val f = file
        val text = if (f != null && f.exists()) f.readText() else null
        readJson(JsonUtils.parseObject(text))
        isLoaded = true
        isInvalid = false
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        file?.let {
            it.parentFile?.mkdirs()
            it.writeText(toString())
        }
        onChange.dispatch(null)
    }

    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }
}
