package search

/** The location picked in the location search; home when it is to become the home location. */
class LocationSearchResult(private val locationId: String?, private val home: Boolean) {
    fun getLocationId(): String? = locationId

    fun isHome(): Boolean = home
}
