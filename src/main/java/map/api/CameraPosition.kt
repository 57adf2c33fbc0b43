package map.api

/**
 * Where the map camera looks: the place at the centre and the zoom level.
 */
data class CameraPosition(val target: Scene, val zoom: Float)
