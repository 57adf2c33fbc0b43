package yo.lib.mp.model.location

import app.download.HttpRequestTask
import core.Logger
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager

/**
 * Downloads the info of a location from the location service of the weather server
 * ("weather.<root>/location?id=..", with the place's position when it is known) and puts it in
 * LocationInfoCollection, keeping what the user picked for it (landscape, name, station, season,
 * weather providers). One download per id at a time.
 */
class LocationInfoDownloader {
    private val pending = HashMap<String, HttpRequestTask>()

    /** Tells the id of each info downloaded and put in LocationInfoCollection. */
    val onLoad = Signal<Any?>()

    fun isPending(locationId: String): Boolean = pending.containsKey(locationId)

    fun download(locationId: String, reason: String) {
        if (pending.containsKey(locationId)) return
        Logger.info("LocationInfoDownloader.download(), id=$locationId, reason=$reason")
        val known = LocationInfoCollection.getOrNull(locationId)
        var url = "http://weather.${YoModel.rootDomain}/location?id=$locationId"
        if (known != null) url += "&lat=${known.serverInfo.latitude}&lon=${known.serverInfo.longitude}"
        val task = object : HttpRequestTask(url) {
            @Volatile
            var json: JsonObject? = null

            override fun onResponse(response: Response) {
                json = JsonUtils.parseObject(response.body?.string()) ?: throw IOException("location answer is not a JSON object")
            }
        }
        pending[locationId] = task
        task.onFinishSignal.addOnce(EventListener<TaskEvent> {
            pending.remove(locationId)
            val json = task.json
            if (!task.isSuccess || json == null) return@EventListener
            val info = LocationInfo(null)
            if (!info.readJson(json)) {
                Logger.warn("LocationInfoDownloader: broken location json, id=$locationId")
                return@EventListener
            }
            info.landscapeId = info.landscapeId ?: known?.landscapeId
            info.customName = info.customName ?: known?.customName
            info.stationInfo = info.stationInfo ?: known?.stationInfo
            info.seasonId = info.seasonId ?: known?.seasonId
            for (requestId in arrayOf(WeatherManager.CURRENT, WeatherManager.FORECAST)) {
                if (info.getProviderId(requestId) == null) info.setProviderId(requestId, known?.getProviderId(requestId))
            }
            LocationInfoCollection.put(info)
            onLoad.dispatch(locationId)
        })
        task.start()
    }
}
