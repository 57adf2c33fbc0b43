package migration

import core.Clock
import core.ContextHolder
import java.io.File
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.BaseTask
import yo.lib.mp.model.YoModel

/** Installs before version 1184 kept the options in options.txt: they are read in once and the file removed. */
class LegacyOptionsTask(private val json: JsonObject?) : BaseTask(Clock.thread()) {
    private val file: File
        get() = File(ContextHolder.getContext().filesDir, "options.txt")

    override val need: Boolean
        get() = file.exists()

    override fun doRun() {
        val legacy = JsonUtils.parseObject(file.readText())
        if (json == null && legacy != null) {
            YoModel.options.readJson(legacy)
            YoModel.options.invalidate()
        }
        file.delete()
    }
}
