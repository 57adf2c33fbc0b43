package yo.lib.mp.model.options

import java.io.File
import options.NotificationOptions
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * The root of the options tree. A change marks it invalid; [apply] then tells the listeners once
 * and writes the whole tree as JSON to [file], when one is set.
 */
open class Options : OptionsNode("options") {
    @JvmField
    val onChange = Signal<Any?>()

    /** Where the options JSON is kept; null keeps them in memory only. */
    var file: File? = null

    var isLoaded = false
        internal set

    @JvmName("isLoadedNow")
    fun isLoaded(): Boolean = isLoaded

    var isInvalid = false
        private set

    /** The task that reads the options at start; the host's load waits for it. */
    var loadTask: Task? = null

    /** Tells of each save task as it is launched. */
    @JvmField
    val onSaveTaskLaunch = Signal<TaskEvent>()

    init {
        addChild(GeneralOptions)
        addChild(DebugOptions)
        addChild(SoundOptions)
        addChild(UiOptions)
        addChild(UserWeatherOptions)
        addChild(WeatherOptions)
        addChild(GameOptions)
        addChild(settings.NotificationSettings)
        addChild(NotificationOptions)
        addChild(UnitSystemOptions)
        addChild(ui.WallpaperSettings)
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
            val text = toString()
            val task = object : Task() {
                override fun doRun() {
                    it.parentFile?.mkdirs()
                    it.writeText(text)
                }
            }
            onSaveTaskLaunch.dispatch(TaskEvent("launch", task))
            task.start()
        }
        onChange.dispatch(Event(Event.CHANGE))
    }

    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }
}
