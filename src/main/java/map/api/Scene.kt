package map.api

/**
 * A place on the map in degrees; the camera moves to it and the projection converts it to and
 * from screen pixels.
 */
data class Scene(val latitude: Double, val longitude: Double)
