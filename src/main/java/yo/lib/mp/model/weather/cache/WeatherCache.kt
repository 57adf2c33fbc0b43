package yo.lib.mp.model.weather.cache

import core.Logger
import java.io.File
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * The weather records by request, kept in memory and, as "<request key>.json", in the weather
 * cache folder (WeatherManager.getWeatherCachePath()), so they outlive the process; the purge task
 * deletes old files there.
 */
class WeatherCache {
    private val records = HashMap<String, WeatherCacheRecord>()

    /** Tells of each save as its task is launched. */
    @JvmField
    val onSaveTaskLaunch = Signal<TaskEvent>()

    /**
     * The record of [request], read from its file when it is not in memory; with [create], a new
     * empty record when there is none, else null.
     */
    @Synchronized
    fun getRecord(request: WeatherRequest, create: Boolean): WeatherCacheRecord? {
        val key = request.cacheKey
        records[key]?.let { return it }
        val file = fileOf(request)
        if (file.exists()) {
            val saved = try {
                JsonUtils.parseObject(file.readText())
            } catch (e: Exception) {
                Logger.warn("WeatherCache: unreadable ${file.path}, $e")
                null
            }
            if (saved != null) {
                val record = createRecord(request)
                record.readJson(saved)
                records[key] = record
                return record
            }
        }
        if (!create) return null
        val record = createRecord(request)
        records[key] = record
        return record
    }

    /** Writes the record to its file. */
    fun save(record: WeatherCacheRecord) {
        val task = object : Task() {
            override fun doRun() {
                synchronized(this@WeatherCache) {
                    val file = fileOf(record.request)
                    file.parentFile?.mkdirs()
                    file.writeText(JsonUtils.toJsonString(record.toJson()))
                }
            }
        }
        onSaveTaskLaunch.dispatch(TaskEvent("launch", task))
        task.start()
    }

    /** Forgets the records kept in memory; the files stay. */
    @Synchronized
    fun clearMemory() {
        records.clear()
    }

    private fun fileOf(request: WeatherRequest) = File(WeatherManager.getWeatherCachePath(), request.cacheKey + ".json")

    private fun createRecord(request: WeatherRequest): WeatherCacheRecord =
        if (request.requestId == WeatherManager.CURRENT) CurrentWeatherRecord(request) else WeatherCacheRecord(request)
}
