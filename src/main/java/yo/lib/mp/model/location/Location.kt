package yo.lib.mp.model.location

import core.Clock
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.LocationWeatherDelta
import yo.lib.mp.model.weather.WeatherManager

/**
 * A location that a part of the program shows (the main screen, a widget, the wallpaper): which
 * location it follows (an id, or LocationManager.HOME_ID), and its weather. Lives on the thread
 * that created it.
 */
class Location(val manager: LocationManager, val name: String) {
    val threadController: ThreadController = Clock.thread()

    /** The id as selected: a location id or LocationManager.HOME_ID; null until select(). */
    @get:JvmName("idValue")
    var id: String? = null
        private set

    fun getId(): String? = id

    /** Tells the changes (a DeltaEvent with a LocationDelta): select() and the weather's. */
    @JvmField
    val onChange = Signal<Any?>()

    @JvmField
    val weather = LocationWeather(this)

    private val weatherListener = EventListener<Event> { e ->
        val delta = LocationDelta()
        delta.weather = (e as DeltaEvent).delta as LocationWeatherDelta
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    /** A weather provider picked (the app's or the place's own), or another home while following home: the weather reloads from it. */
    private val providerListener = EventListener<Event> {
        threadController.post {
            if (id != null && weather.isProviderChanged()) weather.locationInfoChange(LocationInfoDelta().also { it.all = true })
        }
    }

    /** The info of this location downloaded again (its digest changed): the listeners take the new one. */
    private val infoLoadListener = EventListener<Any?> { loadedId ->
        threadController.post {
            if (loadedId != resolvedId) return@post
            val delta = LocationDelta()
            delta.info = true
            onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
        }
    }

    /** The places' properties saved (the manager's whole state marked changed): the listeners take the info anew, e.g. its season. */
    private val propertiesListener = EventListener<Event> { e ->
        if (((e as? DeltaEvent)?.delta as? LocationManagerDelta)?.getAll() != true) return@EventListener
        threadController.post { if (id != null) onChange.dispatch(DeltaEvent(Event.CHANGE, LocationDelta().also { it.info = true })) }
    }

    init {
        weather.onChange.add(weatherListener)
        manager.onChange.add(providerListener)
        manager.onChange.add(propertiesListener)
        manager.infoDownloader.onLoad.add(infoLoadListener)
        WeatherManager.onChange.add(providerListener)
    }

    /** The concrete location id (home resolved); null until select(). */
    val resolvedId: String?
        get() = id?.let { manager.resolveId(it) }

    /** The manager the location belongs to (as [manager]). */
    val locationManager: LocationManager
        get() = manager

    @JvmName("locationManagerOf")
    fun getLocationManager(): LocationManager = manager

    fun getMainResolvedId(): String? = resolvedId

    @get:JvmName("mainResolvedIdValue")
    val mainResolvedId: String?
        get() = resolvedId

    /** The location is the home location. */
    fun isHome(): Boolean = id == LocationManager.HOME_ID || (id != null && id == manager.resolveHomeId())

    /** The info of the resolved location, when loaded. */
    fun getInfo(): LocationInfo? = LocationInfoCollection.getOrNull(resolvedId)

    @get:JvmName("infoValue")
    val info: LocationInfo?
        get() = getInfo()

    /** The info of the city the location is in (itself unless it is a district), when loaded. */
    fun resolveCityInfo(): LocationInfo? = LocationInfoCollection.getOrNull(manager.resolveCityIdOrNull(id))

    /** The location follows home, and geo location finds home. */
    fun isGeoLocation(): Boolean =
        id == LocationManager.HOME_ID && !manager.isFixedHomeDefined() && manager.isGeoLocationEnabled()

    /**
     * No place was chosen yet: nothing is selected, or home is neither fixed nor found by geo
     * location, so the default place stands in for it.
     */
    fun isStubLocation(): Boolean {
        val id = id ?: return true
        return id == LocationManager.HOME_ID && !manager.isFixedHomeDefined() &&
            !(manager.isGeoLocationEnabled() && manager.lastGeoLocationId != null)
    }

    /** The info; throws when it is not loaded. */
    fun requireInfo(): LocationInfo = checkNotNull(getInfo()) { "location info missing, id=$resolvedId" }

    /** The info of the location itself (as requireInfo). */
    fun requireMainInfo(): LocationInfo = requireInfo()

    /** Follows [id] from now on (a bare number as the geonames id "gn:<number>", see LocationId) and reloads the weather for it. */
    fun select(id: String) {
        threadController.checkThread()
        val id = LocationId.normalizeId(id)
        if (this.id == id) return
        this.id = id
        weather.locationSelected()
        val delta = LocationDelta()
        delta.switched = true
        // another place: all of the location changed (the main screen takes the new place's info)
        delta.all = true
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    /** Selects [id], then runs [callback] with the location's info and weather switched to it. */
    fun select(id: String, callback: () -> Unit) {
        select(id)
        callback()
    }

    fun select(id: String, callback: core.Callback) = select(id) { callback.run() }

    /** The id of the location the window shows (as [id]). */
    @get:JvmName("mainIdValue")
    val mainId: String?
        get() = id

    fun getMainId(): String? = id

    fun getMainInfo(): LocationInfo? = getInfo()

    val mainInfo: LocationInfo?
        @JvmName("mainInfoValue") get() = getInfo()

    /** Home found by geo location. */
    fun isMainGeoLocation(): Boolean = isGeoLocation()

    /** Picks [landscapeId] for this location and saves it. */
    fun mainSelectLandscape(landscapeId: String) {
        val info = requireInfo()
        info.landscapeId = landscapeId
        info.apply()
        manager.repository.save()
    }

    /** Follows no location any more. */
    fun reset() {
        threadController.checkThread()
        if (id == null) return
        id = null
        val delta = LocationDelta()
        delta.switched = true
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    fun dispose() {
        weather.onChange.remove(weatherListener)
        manager.onChange.remove(providerListener)
        manager.onChange.remove(propertiesListener)
        manager.infoDownloader.onLoad.remove(infoLoadListener)
        WeatherManager.onChange.remove(providerListener)
        weather.dispose()
    }
}
