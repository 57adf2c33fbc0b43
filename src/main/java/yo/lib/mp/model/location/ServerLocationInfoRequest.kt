package yo.lib.mp.model.location

import yo.lib.mp.model.YoModel

/** A request of a location's info from the location service of the weather server. */
class ServerLocationInfoRequest(@JvmField val locationId: String) {
    /** Who asks (told to the server, for its log). */
    @JvmField
    var clientItem: String? = null

    val url: String
        get() {
            var url = "http://weather.${YoModel.rootDomain}/location?id=$locationId"
            LocationInfoCollection.getOrNull(locationId)?.let { url += "&lat=${it.serverInfo.latitude}&lon=${it.serverInfo.longitude}" }
            clientItem?.let { url += "&client=$it" }
            return url
        }
}
