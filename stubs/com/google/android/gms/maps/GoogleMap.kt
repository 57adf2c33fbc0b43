// Stands in for Google Play services Maps (com.google.android.gms.maps.GoogleMap), which can't be
// had here: holds the map's UI settings; draws nothing.
package com.google.android.gms.maps

/**
 * A map as the Maps SDK hands it over once ready; this stand-in keeps only its UI settings.
 */
class GoogleMap {
    val uiSettings = UiSettings()
}
