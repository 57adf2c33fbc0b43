package yo.lib.mp.model.location

import app.download.HttpRequestTask
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Downloads a location's info for [request] and puts it in LocationInfoCollection. On an error it
 * tells its finish listeners with a retry callback while it keeps running: a listener that consumes
 * the event may retry (or give up) later; an error nobody consumes finishes the task.
 */
class LocationInfoDownloadTask(val request: ServerLocationInfoRequest) : Task() {
    private var info: LocationInfo? = null

    fun getInfo(): LocationInfo? = info

    override fun isManual(): Boolean = true

    override fun doRun() = load(false)

    private fun load(manual: Boolean) {
        val http = object : HttpRequestTask(request.url) {
            @Volatile
            var json: JsonObject? = null

            override fun onResponse(response: Response) {
                json = JsonUtils.parseObject(response.body?.string()) ?: throw IOException("location answer is not a JSON object")
            }
        }
        http.manual = manual
        http.onFinishSignal.addOnce(EventListener<TaskEvent> { onLoaded(http.error, http.json) })
        http.start()
    }

    private fun onLoaded(e: RsError?, json: JsonObject?) {
        if (isFinished) return
        if (e == null && json != null) {
            val info = LocationInfo(null)
            if (info.readJson(json)) {
                LocationInfoCollection.put(info)
                this.info = info
                error = null
                done()
                return
            }
        }
        val err = e ?: RsError("loadError", "Broken location info")
        error = err
        val event = TaskEvent(EVENT_FINISH, this)
        event.retryCallback = TaskEvent.RetryCallback { isOk, manual ->
            if (isFinished) return@RetryCallback
            if (isOk) load(manual) else cancel()
        }
        onFinishSignal.dispatch(event)
        if (!event.consumed) errorFinish(err)
    }
}
