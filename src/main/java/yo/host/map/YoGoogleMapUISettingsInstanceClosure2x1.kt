package yo.host.map

import map.api.UiSettingsApi

class YoGoogleMapUISettingsInstanceClosure2x1 internal constructor(
    private val yoMap: YoGoogleMap
) : UiSettingsApi {
    /**
     * Each property reads and writes the live map settings, so nothing is cached here.
     */
    override var rotateGesturesEnabled: Boolean
        get() = yoMap.map.uiSettings.isRotateGesturesEnabled
        set(value) {
            yoMap.map.uiSettings.isRotateGesturesEnabled = value
        }
    override var zoomControlsEnabled: Boolean
        get() = yoMap.map.uiSettings.isZoomControlsEnabled
        set(value) {
            yoMap.map.uiSettings.isZoomControlsEnabled = value
        }
}
