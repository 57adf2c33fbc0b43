package yo.lib.mp.model.landscape

import core.Clock
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.DispatchedTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Keeps the landscape options (the random landscape state, ...) as the JSON value "landscape" of
 * the options database.
 */
object LandscapeRepository {
    const val KEY = "landscape"

    /** The stored landscape options; null when none were written yet. */
    @JvmStatic
    fun readOptionsJson(): JsonObject? {
        val value = MpOptionsDatabaseAccess.db.valueQueries.get(KEY).executeAsOneOrNull()?.value
        return JsonUtils.parseObject(value)
    }

    /** Writes [json] as the landscape options, off the calling thread. */
    class WriteOptionsJsonTask(private val json: String) : DispatchedTask(Clock.getDispatcher()) {
        override fun doRun() {
            MpOptionsDatabaseAccess.db.valueQueries.put(KEY, json)
        }
    }
}
