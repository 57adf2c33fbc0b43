package yo.lib.mp.model.location

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Which location is home (a fixed one the user chose, or else the last one geo location found) and
 * which one is selected. Changes gather in a [LocationManagerDelta] until [apply], which saves them
 * through [repository] and dispatches [onChange].
 */
class LocationManager {
    /** The home the user fixed; null when home follows geo location. */
    var fixedHomeId: String? = null
        set(value) {
            if (field == value) return
            field = value
            requestDelta().home = true
        }

    var lastGeoLocationId: String? = null
        set(value) {
            if (field == value) return
            field = value
            requestDelta().lastGeoLocation = true
        }

    private var geoLocationEnabled = false

    /** The selected location: a location id, or [HOME_ID] for whichever place is home. */
    @get:JvmName("selectedIdValue")
    var selectedId: String = HOME_ID
        private set

    /** What the user set for the place geo location finds. */
    val geoLocationInfo = GeoLocationInfo()

    @JvmName("geoLocationInfoOf")
    fun getGeoLocationInfo(): GeoLocationInfo = geoLocationInfo

    /** Reads and writes this state and the location infos in the options database. */
    val repository = LocationRepository(this)

    /** Follows the device's position with the location service the host sets. */
    val geoLocationMonitor = GeoLocationMonitor()

    /** Looks up the place of the monitor's fix; it becomes the last geo location. */
    val geoLocationInfoDownloader: GeoLocationInfoDownloader = ServerGeoLocationInfoDownloader(this)

    init {
        geoLocationMonitor.onChange.add {
            val fix = geoLocationMonitor.lastLocation
            if (geoLocationEnabled && fix != null) geoLocationInfoDownloader.download(geo.GeoLocation(fix[0], fix[1]), false)
        }
    }

    /** Dispatches a DeltaEvent whose delta is the LocationManagerDelta of the applied changes. */
    @JvmField
    val onChange = Signal<Event?>()

    private var delta: LocationManagerDelta? = null

    /** Downloads location infos from the server, e.g. when their digest changed. */
    val infoDownloader = LocationInfoDownloader()

    /**
     * A weather request of [requestId] ("current" or "forecast") for [locationId], from the provider
     * the user chose, else the one the server picked for the first home, else the server's default;
     * the current weather from the station the user picked for the place, if any.
     */
    fun createWeatherRequest(locationId: String, requestId: String): WeatherRequest {
        val providerId = getLocationProviderId(locationId, requestId)
            ?: WeatherManager.getProviderId(requestId)
            ?: WeatherManager.getFirstHomeWeatherProviders()?.getProvider(requestId)
        val stationId = if (requestId != WeatherManager.CURRENT) null
            else LocationInfoCollection.getOrNull(resolveCityIdOrNull(locationId))?.stationInfo?.getId()
        return WeatherRequest(locationId, requestId, providerId, stationId)
    }

    /**
     * Reads the stored weather of [locationId] for [requestId] ("current", "forecast") from its file
     * into the weather cache, so the location shows it before any download.
     */
    fun updateWeatherFromCache(locationId: String?, requestId: String) {
        val id = locationId ?: return
        WeatherManager.getCache().getRecord(createWeatherRequest(resolveId(id), requestId), false)
    }

    /** The provider of [requestId] the user picked for [locationId] itself; null when none. */
    fun getLocationProviderId(locationId: String, requestId: String): String? =
        LocationInfoCollection.getOrNull(resolveId(locationId))?.getProviderId(requestId)

    /** Picks [providerId] (null: the app's choice) for [requestId] at [locationId]; saved with the next apply(). */
    fun setLocationProviderId(locationId: String, requestId: String, providerId: String?) {
        val info = LocationInfoCollection.getOrNull(resolveId(locationId)) ?: return
        if (info.getProviderId(requestId) == providerId) return
        info.setProviderId(requestId, providerId)
        requestDelta().all = true
    }

    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    fun setGeoLocationEnabled(value: Boolean) {
        if (geoLocationEnabled == value) return
        geoLocationEnabled = value
        requestDelta().home = true
    }

    /** Property forms of isGeoLocationEnabled() / setGeoLocationEnabled(). */
    var isGeoLocationOn: Boolean
        get() = geoLocationEnabled
        set(value) = setGeoLocationEnabled(value)

    @get:JvmName("geoLocationEnabledValue")
    val isGeoLocationEnabled: Boolean
        get() = geoLocationEnabled

    /** The provider of [requestId] ("current" or "forecast") used for [locationId]; null when unknown. */
    fun resolveProviderId(locationId: String, requestId: String): String? =
        createWeatherRequest(resolveId(locationId), requestId).providerId

    /** The provider of [requestId] in use for [locationId] (the one selected, else the default). */
    fun findSelectedProviderId(locationId: String, requestId: String): String? = resolveProviderId(locationId, requestId)

    fun isFixedHomeDefined(): Boolean = fixedHomeId != null

    @JvmName("fixedHomeIdOf")
    fun getFixedHomeId(): String? = fixedHomeId

    @get:JvmName("fixedHomeDefined")
    val isFixedHomeDefined: Boolean
        get() = isFixedHomeDefined()

    /** The fixed home, else the geo location's place, else the default place (Oxford). */
    fun resolveHomeId(): String {
        fixedHomeId?.let { return it }
        if (geoLocationEnabled) lastGeoLocationId?.let { return it }
        return DEFAULT_HOME_ID
    }

    /** [HOME_ID] becomes the home's id; other ids stay as they are. */
    fun resolveId(id: String): String = if (id == HOME_ID) resolveHomeId() else id

    /**
     * The id of the city [id] stands for: [HOME_ID] resolved, a district replaced by its city;
     * null for a null id.
     */
    fun resolveCityIdOrNull(id: String?): String? {
        if (id == null) return null
        val resolvedId = resolveId(id)
        val info = LocationInfoCollection.getOrNull(resolvedId) ?: return resolvedId
        return info.cityInfo?.id ?: LocationId.normalizeIdOrNull(info.serverInfo.cityId) ?: resolvedId
    }

    /** The id of the city [id] stands for (see resolveCityIdOrNull). */
    fun resolveCityId(id: String): String = checkNotNull(resolveCityIdOrNull(id))

    fun getSelectedId(): String = selectedId

    /** Selects [id] (a location id or [HOME_ID]), the one selected too (the window's selection finished); the change goes out with the next apply(). */
    fun selectLocation(id: String) {
        selectedId = id
        requestDelta().selection = true
    }

    /** Selects [id]; [fromUser] tells that the user picked it (the change is the same). */
    fun selectLocation(id: String, fromUser: Boolean) = selectLocation(id)

    private var started = false

    /** Dispatched once, when the manager starts. */
    val onStart = Signal<Any?>()

    fun isStarted(): Boolean = started

    /** The locations are loaded: the manager starts serving them. */
    fun start() {
        if (started) return
        started = true
        onStart.dispatch(null)
    }

    /** Marks everything changed, so that the next apply() saves and tells the listeners. */
    fun invalidate() {
        requestDelta().all = true
    }

    /** Saves the changes made since the last apply() and dispatches them; nothing when none. */
    fun apply() {
        val delta = delta ?: return
        this.delta = null
        repository.save()
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    private fun requestDelta(): LocationManagerDelta = delta ?: LocationManagerDelta().also { delta = it }

    companion object {
        const val DEFAULT_HOME_ID = "gn:2640729"
        const val HOME_ID = "#home"
    }
}
