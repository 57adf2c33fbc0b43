package yo.lib.mp.model.location

import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.weather.LocationWeather

/**
 * A location that a part of the program shows (the main screen, a widget, the wallpaper): which
 * location it follows (an id, or LocationManager.HOME_ID), and its weather. Lives on the thread
 * that created it.
 */
class Location(val manager: LocationManager, val name: String) {
    val threadController: ThreadController = Clock.thread()

    /** The id as selected: a location id or LocationManager.HOME_ID; null until select(). */
    var id: String? = null
        private set

    /** Dispatched after select() changed the location. */
    val onChange = Signal<Event>()

    val weather = LocationWeather(this)

    /** The concrete location id (home resolved); null until select(). */
    val resolvedId: String?
        get() = id?.let { manager.resolveId(it) }

    /** The info of the resolved location, when loaded. */
    fun getInfo(): LocationInfo? = LocationInfoCollection.getOrNull(resolvedId)

    /** Follows [id] from now on and reloads the weather for it. */
    fun select(id: String) {
        threadController.checkThread()
        if (this.id == id) return
        this.id = id
        weather.locationSelected()
        onChange.dispatch(Event(Event.CHANGE))
    }

    fun dispose() {
        weather.dispose()
    }
}
