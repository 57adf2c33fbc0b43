package weatherlist

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather provider choices of the selected location, for a settings screen: init() reads the
 * location, the provider the place has of its own can be read and cleared, save() stores the changes.
 */
class LocationManager {
    private var location: LocationInfo? = null
    private var locationId: String? = null

    fun init() {
        val manager = YoModel.locationManager
        val id = manager.resolveId(manager.selectedId)
        locationId = id
        location = LocationInfoCollection.getOrNull(id)
    }

    fun getLocation(): LocationInfo? = location

    fun getCurrentLocation(): LocationInfo = checkNotNull(location) { "init() not called" }

    /** The provider of [requestId] picked for this place itself; null when it follows the app's choice. */
    fun getSelectedProvider(requestId: String): String? =
        locationId?.let { YoModel.locationManager.getLocationProviderId(it, requestId) }

    fun clearSelection(requestId: String) {
        locationId?.let { YoModel.locationManager.setLocationProviderId(it, requestId, null) }
    }

    fun save() {
        YoModel.locationManager.apply()
        WeatherManager.apply()
        YoModel.options.apply()
    }
}
