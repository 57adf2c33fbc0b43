package yo.location.ui.mp.search

import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal

/**
 * The model side of the location search: the editor's hint, the "my location" button and the
 * states the search view shows.
 */
class LocationSearchController {
    enum class State {
        STATE_NOT_SET,
        STATE_DEFAULT,
        STATE_PROGRESS,
        STATE_ERROR,
        STATE_NO_RESULTS,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    val hint = ValueSignal<String?>(null)

    /** What the view shows: the list (default), progress, no results or the error with retry. */
    val state = ValueSignal(State.STATE_DEFAULT)
    val geoLocationButtonModel = GeoLocationButtonModel()

    /** Dispatched when the user asks to find the location by the device's position. */
    val onGeoLocationRequest = Signal<Any?>()

    fun onGeoLocationClick() {
        onGeoLocationRequest.dispatch(null)
    }
}
