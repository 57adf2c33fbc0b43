/*
 * Bridges Google Maps and Android types to the map API. Each marker is wrapped so that every
 * MarkerApi call goes to that marker, and points convert field by field in either direction.
 */
package yo.host.map

import android.graphics.Point
import com.google.android.gms.maps.model.Marker
import map.api.MarkerApi
import map.api.ScreenPoint

private const val LOG_TAG = "YoRadar::YoGoogleMap"

private const val TILE_SIZE = 256

/**
 * Reads go to the marker at call time rather than to a snapshot, so visibility reflects its
 * current state.
 */
internal fun Marker.toIMarker() = object : MarkerApi {
    override fun getId(): String
        = this@toIMarker.id
    override fun isVisible(): Boolean
        = this@toIMarker.isVisible

    override fun setVisible(visible: Boolean) {
        this@toIMarker.isVisible = visible
    }
    override fun showBubble() {
        this@toIMarker.showInfoWindow()
    }
}

internal fun ScreenPoint.toPoint() = Point(x, y)

internal fun Point.toScreenPoint() = ScreenPoint(x, y)
