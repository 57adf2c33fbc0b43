package yo.location.ui.mp.search

import rs.lib.mp.event.Signal

/**
 * What the search's "my location" button shows: its text and whether it is shown. Each change
 * dispatches the model on changeEvent.
 */
class GeoLocationButtonModel {
    val changeEvent = Signal<GeoLocationButtonModel?>()

    var text: String = ""
        set(value) {
            if (field == value) return
            field = value
            changeEvent.dispatch(this)
        }

    var isVisible: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            changeEvent.dispatch(this)
        }
}
