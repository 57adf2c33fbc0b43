package yo.host.map

import map.api.UiSettingsApi

class YoGoogleMapUISettingsInstanceClosure2x1 internal constructor(
    private val yoMap: YoGoogleMap
) : UiSettingsApi {
    /**
     * Each setter writes the live map settings, so nothing is cached here.
     */
    override fun setRotateGesturesEnabled(value: Boolean) {
            yoMap.map.uiSettings.isRotateGesturesEnabled = value
        }
    override fun setZoomControlsEnabled(value: Boolean) {
            yoMap.map.uiSettings.isZoomControlsEnabled = value
        }
}
