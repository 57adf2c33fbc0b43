package migration

import core.Clock
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.task.BaseTask
import yo.lib.mp.model.YoModel

/** Drops the option sections that are not JSON objects (a broken file) and reads the rest again. */
class OptionsRepairTask(private val json: JsonObject?) : BaseTask(Clock.thread()) {
    override val need: Boolean
        get() = json != null && json.values.any { it !is JsonObject }

    override fun doRun() {
        val repaired = JsonObject(json!!.filterValues { it is JsonObject })
        YoModel.options.readJson(repaired)
        YoModel.options.invalidate()
    }
}
