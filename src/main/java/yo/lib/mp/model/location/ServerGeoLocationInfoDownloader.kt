/*
 * Turns a device position into a place: one HTTP lookup at a time, tracked with the position it
 * asks for, whose JSON becomes a LocationInfo put in LocationInfoCollection. On success the place
 * and position go into the manager's geoLocationInfo, the place becomes the last geo location, and
 * manager.apply() saves and dispatches the pending changes. cancel() forgets the running request,
 * so its late finish is ignored.
 */
package yo.lib.mp.model.location

import app.download.HttpRequestTask
import geo.GeoLocation
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

/**
 * Looks up the place at a geo location on the location service of the weather server
 * ("weather.<root>/location?lat=..&lon=.."); the place found is the last geo location's, so home
 * while geo location is on.
 */
class ServerGeoLocationInfoDownloader(private val manager: LocationManager) : GeoLocationInfoDownloader() {
    private var task: HttpRequestTask? = null
    private var pendingLocation: GeoLocation? = null

    override fun isPending(): Boolean = task != null

    override fun getPendingLocation(): GeoLocation? = pendingLocation

    override fun download(location: GeoLocation, forceRetry: Boolean) {
        // Asking again for the position already being looked up does nothing unless forceRetry;
        // any other request replaces the running one.
        if (!forceRetry && location == pendingLocation) return
        cancel()
        val t = object : HttpRequestTask("http://weather.${YoModel.rootDomain}/location?lat=${location.latitude}&lon=${location.longitude}") {
            @Volatile
            var json: JsonObject? = null

            override fun onResponse(response: Response) {
                json = JsonUtils.parseObject(response.body?.string()) ?: throw IOException("location answer is not a JSON object")
            }
        }
        task = t
        pendingLocation = location
        t.onFinishSignal.addOnce(EventListener<TaskEvent> {
            // A request that cancel() or a newer download replaced no longer matches task, so its
            // finish is dropped.
            if (task !== t) return@EventListener
            task = null
            pendingLocation = null
            val info = LocationInfo(null)
            // A failed request, missing JSON or an unusable server part leaves all state
            // unchanged.
            if (!t.isSuccess || !info.readJson(t.json ?: return@EventListener)) return@EventListener
            LocationInfoCollection.put(info)
            manager.geoLocationInfo.let {
                it.locationId = info.id
                it.latitude = location.latitude
                it.longitude = location.longitude
            }
            // The setter marks the manager's delta only when the id differs.
            manager.lastGeoLocationId = info.id
            manager.apply()
        })
        t.start()
    }

    override fun cancel() {
        val t = task ?: return
        task = null
        pendingLocation = null
        t.cancel()
    }

    override fun dispose() = cancel()
}
