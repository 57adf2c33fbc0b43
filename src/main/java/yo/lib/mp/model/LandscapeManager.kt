/*
 * Maps abstract landscape ids to concrete ones and saves the random-landscape options.
 * findLandscapeIdForLocationId picks an id for a location from its location info, the geo location
 * landscape or defaultLandscapeId. resolveLandscapeId then replaces "#random" with the random
 * controller's current id. Saving uses a dirty flag: invalidate() marks the state, and the next
 * apply() writes the random controller's JSON once.
 */
package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import core.Clock

import rs.lib.mp.json.JsonUtils

import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCollection

import device.DeviceProfile

class LandscapeManager {
    var randomController = RandomLandscapeController(this)
    /**
     * Set by invalidate() and cleared by apply(), so calling apply() again without a new
     * invalidate() writes nothing.
     */
    private var isInvalid = false

    fun readJson() {
        this.randomController.readJson()
    }

    /**
     * Only the random controller contributes entries. The write runs as a started task, and this
     * method does not wait for it.
     */
    private fun save() {
        val map = HashMap<String, JsonElement>()
        this.randomController.writeJson(map)
        val json = JsonUtils.stringify(JsonObject(map))
        LandscapeRepository.WriteOptionsJsonTask(json).start()
    }

    fun apply() {
        if (!this.isInvalid) {
            return
        }
        // The flag is cleared before saving, so a save that fails is not retried by a later
        // apply().
        this.isInvalid = false
        save()
    }

    fun invalidate() {
        this.isInvalid = true
    }

    /**
     * Used to resolve landscape, which is abstract (for example #random) into particular.
     */
    fun resolveLandscapeId(abstractLandscapeId: String): String {
        Clock.getThreadController().assertThread()
        // Only "#random" is treated as abstract here; any other id, including other '#' ids, is
        // returned unchanged.
        return when (abstractLandscapeId) {
            "#random" -> this.randomController.currentId
            else -> abstractLandscapeId
        }
    }

    fun resolveLandscapeIdOrNull(landscapeAbstractId: String?): String? {
        Clock.getThreadController().assertThread()
        // A null id passes through as null, with no fallback to defaultLandscapeId.
        return if (landscapeAbstractId == null) {
            null
        } else {
            this.resolveLandscapeId(landscapeAbstractId)
        }
    }

    fun resolveSelectedLandscapeId(): String {
        // The thread check happens inside resolveLandscapeId and findLandscapeIdForLocationId.
        return this.resolveLandscapeId(
            findLandscapeIdForLocationId(YoModel.locationManager.selectedId)
        )
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        Clock.getThreadController().assertThread()
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId))
    }

    /**
     * For the home location with geo location enabled, the geo location landscape
     * replaces a missing or global landscape id.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        Clock.getThreadController().assertThread()
        val locationManager = YoModel.locationManager
        val cityId = locationManager.resolveCityIdOrNull(locationId)
        val location = LocationInfoCollection.getOrNull(cityId)
        // An unknown location skips all geo location logic.
        if (location == null) {
            return defaultLandscapeId
        }
        val sourceLandscapeId = location.findLandscapeId()
        val geoLocationLandscapeId = locationManager.geoLocationInfo.landscape
        // The home rules apply only to the literal "#home" id, and only while geo location is
        // enabled.
        val isHome = "#home" == locationId && locationManager.isGeoLocationEnabled()
        val isDefaultLandscapeId = "#global" == sourceLandscapeId
        var result = sourceLandscapeId
        if (isDefaultLandscapeId) {
            result = defaultLandscapeId
            if (locationManager.isGeoLocationEnabled() && geoLocationLandscapeId != null) {
                result = geoLocationLandscapeId
            }
        }
        // Example: locationId "#home", geo on, source "#global", geo landscape null, not forced:
        // the first block sets the default, then this block sets null, and the final fallback
        // returns the default again.
        if (isHome) {
            if (DeviceProfile.isGeoLandscapeForced()) {
                // When forced, the geo landscape wins over any landscape stored for the location.
                result = geoLocationLandscapeId ?: defaultLandscapeId
            } else if (result == null || isDefaultLandscapeId) {
               result = geoLocationLandscapeId
            }
        }
        // A null source id or a null geo landscape ends up here as defaultLandscapeId.
        return result ?: defaultLandscapeId
    }

    fun start() {
        Clock.getThreadController().assertThread()
        this.randomController.start()
    }

    companion object {
        /**
         * A mutable companion value, shared by every LandscapeManager.
         */
        var defaultLandscapeId: String = "com.yowindow.village"
    }
}
