package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask

/**
 * Reads the options from their file into the options tree; subclasses add follow-up tasks
 * (repair, upgrade) in doAfterOptionsRead, which run before the load finishes.
 */
open class OptionsLoadTask(val options: Options) : CompositeTask() {
    /** The JSON read from the file; null when there was none. */
    var json: JsonObject? = null
        protected set

    override fun doInit() {
        val file = options.file
        val text = if (file != null && file.exists()) file.readText() else null
        json = JsonUtils.parseObject(text)
        options.readJson(json)
        options.isLoaded = true
        doAfterOptionsRead()
    }

    override fun doRun() {
        options.apply()
    }

    protected open fun doAfterOptionsRead() {
    }
}
