// Stands in for Google Play services Maps (com.google.android.gms.maps.GoogleMap), which can't be
// had here: holds the map's UI settings and markers, and answers a tap on a marker as the SDK
// does; draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.Marker

/**
 * A map as the Maps SDK hands it over once ready: its UI settings and the markers added to it.
 */
class GoogleMap {
    val uiSettings = UiSettings()
    val markers = ArrayList<Marker>()
    private var markerClickListener: ((Marker) -> Boolean)? = null

    fun addMarker(title: String?): Marker = Marker("m" + markers.size, title).also { markers.add(it) }

    fun setOnMarkerClickListener(listener: ((Marker) -> Boolean)?) {
        markerClickListener = listener
    }

    /** The user's tap on [marker]: the listener has it first; unless it takes it, the marker's info window opens. */
    fun tapMarker(marker: Marker) {
        if (markerClickListener?.invoke(marker) != true) marker.showInfoWindow()
    }
}
