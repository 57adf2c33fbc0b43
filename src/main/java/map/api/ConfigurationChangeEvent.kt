package map.api

/**
 * The part of the map that the screen shows, by its south-west and north-east corners.
 */
data class ConfigurationChangeEvent(val southWest: Scene, val northEast: Scene) {
    fun contains(place: Scene): Boolean =
        place.latitude in southWest.latitude..northEast.latitude &&
            if (southWest.longitude <= northEast.longitude) place.longitude in southWest.longitude..northEast.longitude
            else place.longitude >= southWest.longitude || place.longitude <= northEast.longitude
}
