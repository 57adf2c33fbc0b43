package yo.lib.mp.model.weather

import core.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import time.TimeUtils

/**
 * Brings the weather of a request into the cache: a record that is still up to date is used as it
 * is; otherwise the weather is downloaded from the server and stored in the record (a failed
 * download leaves its error in the record). Every finished load is told to
 * WeatherManager.onWeatherTaskFinish.
 */
class WeatherLoadTask(@get:JvmName("requestValue") val request: WeatherRequest) : Task() {
    fun getRequest(): WeatherRequest = request

    /** Downloads even when the cache record is up to date (a reload). */
    var forceDownload = false

    private var downloadTask: WeatherDownloadTask? = null

    init {
        name = "WeatherLoadTask, ${request.locationId}/${request.requestId}"
    }

    /** The download this load made; null when the cache record was up to date. */
    fun getDownloadTask(): WeatherDownloadTask? = downloadTask

    override fun isManual(): Boolean = true

    override fun doRun() {
        val record = WeatherManager.getCache().getRecord(request, true)!!
        if (record.isUpdated && !forceDownload) {
            done()
            return
        }
        val t = WeatherDownloadTask(request)
        t.manual = request.manual
        downloadTask = t
        t.onFinishSignal.addOnce(EventListener<TaskEvent> { onDownloadFinish(t) })
        add(t, true)
    }

    private fun onDownloadFinish(t: WeatherDownloadTask) {
        if (isFinished) return
        val record = WeatherManager.getCache().getRecord(request, true)!!
        val error = t.error
        if (t.isCancelled) return
        if (error != null) {
            Logger.warn("WeatherLoadTask: download failed, request=$request, error=$error")
            record.error = error
            errorFinish(error)
            return
        }
        record.update(checkNotNull(t.json), TimeUtils.now())
        WeatherManager.getCache().save(record)
        done()
    }

    override fun doFinish(e: TaskEvent) {
        WeatherManager.onWeatherTaskFinish.dispatch(TaskEvent(EVENT_FINISH, this))
    }
}
