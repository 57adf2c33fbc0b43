package result

/** What the location properties screen changed, handed back when it closes. */
class LocationResult {
    var locationId: String? = null
    var homeChanged = false
    var nameChanged = false
}
