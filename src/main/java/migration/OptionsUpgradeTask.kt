package migration

import core.Clock
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.BaseTask
import yo.lib.mp.model.YoModel

/** Options written by an older version are saved again in the current form. */
class OptionsUpgradeTask(private val json: JsonObject?) : BaseTask(Clock.thread()) {
    override val need: Boolean
        get() = json != null && JsonUtils.getInt(json, "version", 0) < VERSION

    override fun doRun() {
        YoModel.options.invalidate()
    }

    companion object {
        const val VERSION = 1
    }
}
