/*
 * Holds the location panel's open flag and a label with the location's title, and tells each
 * listener on every real change of the flag.
 */
package ui

import yo.lib.mp.model.location.LocationInfoCollection

/** The panel with the location's name; listeners hear when it opens or closes. */
class LocationPanel {
    interface Listener {
        fun onChange(value: Boolean)
    }

    /** The location name the panel shows. */
    class LocationLabel {
        var text: String? = null
            private set

        fun clear() {
            text = null
        }

        fun showLocation(locationId: String) {
            // Falls back to the raw id when the collection has no info for it.
            text = LocationInfoCollection.getOrNull(locationId)?.formatTitle() ?: locationId
        }
    }

    private val locationLabel = LocationLabel()

    fun getLocationLabel(): LocationLabel = locationLabel

    private val listeners = ArrayList<Listener>()
    private var open = false

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        // Iterates over a copy so that a listener may add or remove listeners during the call.
        for (l in listeners.toList()) l.onChange(value)
    }
}
