package yo.window

import main.LandscapeContext
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadManager
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Switches the window's [location] to [locationId]: its info and weather follow. A place whose info
 * is not known yet (an id from an intent, a place just found by the search) has its info loaded first.
 */
class SelectLocationTask(private val location: Location, private val landscapeContext: LandscapeContext, private val locationId: String) : Task() {
    fun getLocationId(): String = locationId

    /** The place's info is at hand (home, or a place loaded before): nothing is to be loaded first. */
    fun isInfoKnown(): Boolean = locationId.startsWith("#") || LocationInfoCollection.getOrNull(locationId) != null

    override fun isManual(): Boolean = true

    override fun doRun() {
        // the task runs on the window's GL thread and finishes there; the location is changed on its own thread
        val thread = ThreadManager.current()
        fun finish(load: Task?) = thread?.post { if (load?.error != null) errorFinish(load.error!!) else done() } ?: done()
        location.threadController.post {
            if (isFinished) return@post
            if (isInfoKnown()) {
                location.select(locationId)
                return@post finish(null)
            }
            val request = ServerLocationInfoRequest(locationId)
            request.clientItem = "SelectLocationTask"
            val load = LocationInfoDownloadTask(request)
            load.onFinishSignal.add {
                if (isFinished) return@add
                if (load.isSuccess) location.select(locationId)
                finish(load)
            }
            load.start()
        }
    }
}
