// Stands in for Google Play services Maps (com.google.android.gms.maps.UiSettings): keeps the
// switches of the map's built-in controls; the Maps SDK defaults are both on.
package com.google.android.gms.maps

/**
 * The map's built-in gesture and control switches.
 */
class UiSettings {
    var isRotateGesturesEnabled = true
    var isZoomControlsEnabled = true
}
