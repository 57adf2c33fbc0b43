package yo.window

import main.LandscapeContext
import rs.lib.mp.task.Task
import yo.lib.mp.model.location.Location

/** Switches the window's [location] to [locationId]: its info and weather follow. */
class SelectLocationTask(private val location: Location, private val landscapeContext: LandscapeContext, private val locationId: String) : Task() {
    fun getLocationId(): String = locationId

    override fun doRun() {
        // the task runs on the window's GL thread; the location is changed on its own thread
        location.threadController.post { location.select(locationId) }
    }
}
