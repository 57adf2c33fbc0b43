// Stands in for Google Play services Maps (com.google.android.gms.maps.model.Marker): a marker's
// id, title, visibility and info-window state; draws nothing.
package com.google.android.gms.maps.model

/**
 * A marker placed on the map.
 */
class Marker(val id: String, val title: String? = null) {
    var isVisible = true

    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }

    fun hideInfoWindow() {
        isInfoWindowShown = false
    }
}
