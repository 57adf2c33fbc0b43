package yo.lib.mp.model.location

import astro.EarthPosition
import core.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadController
import time.TimeUtils

/**
 * What the program knows of one location: the server's description and the landscape picked for it.
 */
class LocationInfo(id: String?) {
    @get:JvmName("serverInfoValue")
    var serverInfo = ServerLocationInfo().also { it.id = id }
        private set

    fun getServerInfo(): ServerLocationInfo = serverInfo

    /** The weather station the user picked for the place; null to use the server's one. */
    @get:JvmName("stationInfoValue")
    @set:JvmName("assignStationInfo")
    var stationInfo: StationInfo? = null

    fun getStationInfo(): StationInfo? = stationInfo

    fun setStationInfo(value: StationInfo?) {
        stationInfo = value
    }

    /** The place's name, as the title of its views: the one the user gave it, else the server's. */
    fun formatTitle(): String = customName ?: serverInfo.name ?: serverInfo.id ?: ""

    /** Where the place lies (region, country); null when not known. */
    fun formatSubtitle(): String? =
        listOfNotNull(serverInfo.region, serverInfo.country).joinToString(", ").ifEmpty { null }

    /** The title, then the subtitle after a comma when there is one. */
    fun formatTitleWithSubtitle(): String = formatSubtitle()?.let { formatTitle() + ", " + it } ?: formatTitle()
    /** The name the user gave the place; its title until renamed. */
    @get:JvmName("nameValue")
    var name: String
        get() = customName ?: formatTitle()
        set(value) {
            customName = value
        }
    internal var customName: String? = null

    fun getName(): String = name

    /** The weather providers the user picked for this place, by request id ("current", "forecast"). */
    private val providerIds = HashMap<String, String>()

    fun getProviderId(requestId: String): String? = providerIds[requestId]

    /** Picks [providerId] for [requestId] here; null goes back to the app's choice. */
    fun setProviderId(requestId: String, providerId: String?) {
        if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
    }

    /** The season shown there whatever the date (a SeasonMap id); null: the real one. */
    var seasonId: String? = null
    var landscapeId: String? = null
    private var appliedLandscapeId: String? = null

    /** Tells the changes made since the last apply() (a DeltaEvent with a LocationInfoDelta). */
    val onChange = Signal<Any?>()

    /** Tells the listeners what changed since the last apply(): for now the landscape picked. */
    fun apply() {
        val pending = pendingDelta
        pendingDelta = null
        if (pending == null && appliedLandscapeId == landscapeId) return
        val delta = pending ?: LocationInfoDelta()
        if (appliedLandscapeId != landscapeId) delta.setLandscape(true)
        appliedLandscapeId = landscapeId
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    private var pendingDelta: LocationInfoDelta? = null

    /** The delta the next apply() tells; callers mark what else changed on it. */
    fun requestDelta(): LocationInfoDelta = pendingDelta ?: LocationInfoDelta().also { pendingDelta = it }

    /** The city this place belongs to (a station's or district's city), else the place itself. */
    fun resolveCityInfo(): LocationInfo = cityInfo ?: this
    var cityInfo: LocationInfo? = null
    var threadController: ThreadController = Clock.thread()
    /** Dates (month and day) the server marks for this place, each with its kind. */
    private val notableDates = ArrayList<Pair<String, Int>>()

    val id: String?
        get() = serverInfo.id

    val timeZone: Float
        get() = serverInfo.timeZone

    /** Where the place is, from the server's latitude and longitude. */
    val earthPosition: EarthPosition
        get() = EarthPosition(serverInfo.latitude.toDouble(), serverInfo.longitude.toDouble())

    @JvmName("earthPositionOf")
    fun getEarthPosition(): EarthPosition = earthPosition

    @JvmName("landscapeIdOf")
    fun getLandscapeId(): String? = landscapeId

    /** The place is in Russia (geonames country 2017370). */
    fun isRussia(): Boolean = serverInfo.countryId == RUSSIA_ID

    val isRussia: Boolean
        @JvmName("isRussiaValue") get() = isRussia()

    /** The sun is above the horizon here at [time] (GMT ms). */
    fun isDaylight(time: Long): Boolean = yo.lib.mp.model.location.moment.MomentAstro.sunElevation(
        earthPosition.latitude, earthPosition.longitude, time) > 0.0

    /** The place is outside the countries where Russian is commonly spoken. */
    fun isEmigrant(): Boolean = serverInfo.countryId !in RUSSIAN_SPEAKING_COUNTRY_IDS

    /** In a country of the CIS (the Russian-speaking ones). */
    fun isCis(): Boolean = !isEmigrant()

    /** The country's code (e.g. "us", the place's or else its city's); null when not known. */
    fun isUsa(): Boolean = findCountryCode().equals("us", ignoreCase = true)

    fun findCountryCode(): String? = serverInfo.countryCode ?: cityInfo?.serverInfo?.countryCode

    /** The place lies in a region whose country is disputed (its geonames path passes one). */
    fun isQuestionableRegion(): Boolean = serverInfo.path?.split("/")?.any { it in QUESTIONABLE_REGION_IDS } == true

    /** Whether the local date of [localTime] is one of the place's notable dates of [kind]. */
    fun isNotableDate(localTime: Long, kind: Int): Boolean {
        val month = TimeUtils.getMonth(localTime) + 1
        val date = String.format("%02d-%02d", month, TimeUtils.getDayOfMonth(localTime))
        return notableDates.any { it.first == date && it.second == kind }
    }

    /** Reads {"landscape": .., "station": {..} (the user's pick), "server": {..}, "notable_dates": [{"date": "MM-dd", "kind": n}]}; false when the server part is unusable. */
    fun readJson(json: JsonObject?): Boolean {
        val server = ServerLocationInfo()
        if (!server.readJson(JsonUtils.getObject(json, "server"))) return false
        serverInfo = server
        landscapeId = JsonUtils.getString(json, "landscape")
        customName = JsonUtils.getString(json, "name")
        stationInfo = JsonUtils.getObject(json, "station")?.let {
            StationInfo(JsonUtils.getString(it, "id"), JsonUtils.getString(it, "name"), JsonUtils.getBoolean(it, "pws", false))
        }
        seasonId = JsonUtils.getString(json, "season")
        providerIds.clear()
        val providers = JsonUtils.getObject(json, "providers")
        providers?.keys?.forEach { k -> JsonUtils.getString(providers, k)?.let { providerIds[k] = it } }
        appliedLandscapeId = landscapeId
        notableDates.clear()
        JsonUtils.getArray(json, "notable_dates")?.forEach {
            val date = JsonUtils.getString(it, "date") ?: return@forEach
            notableDates.add(date to JsonUtils.getInt(it, "kind", 0))
        }
        return true
    }

    /** The landscape picked for this place, else the one picked for its city; null when none. */
    fun findLandscapeId(): String? = landscapeId ?: cityInfo?.landscapeId

    /** The JSON that readJson() reads back. */
    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "landscape", landscapeId)
        JsonUtils.putString(map, "name", customName)
        JsonUtils.putString(map, "season", seasonId)
        stationInfo?.let {
            val station = JsonUtils.createChildMap(map, "station")
            JsonUtils.putString(station, "id", it.getId())
            JsonUtils.putString(station, "name", it.getName())
            JsonUtils.putBooleanWithDefault(station, "pws", it.isPws(), false)
        }
        serverInfo.writeJson(JsonUtils.createChildMap(map, "server"))
        if (providerIds.isNotEmpty()) map["providers"] = JsonObject(providerIds.mapValues { JsonPrimitive(it.value) })
        if (notableDates.isNotEmpty()) {
            map["notable_dates"] = JsonArray(notableDates.map { (date, kind) ->
                JsonObject(mapOf("date" to JsonPrimitive(date), "kind" to JsonPrimitive(kind)))
            })
        }
        return JsonUtils.toJsonString(JsonObject(map))
    }

    fun copy(): LocationInfo {
        val c = LocationInfo(null)
        c.serverInfo = serverInfo.copy()
        c.landscapeId = landscapeId
        c.appliedLandscapeId = appliedLandscapeId
        c.customName = customName
        c.stationInfo = stationInfo
        c.seasonId = seasonId
        c.providerIds.putAll(providerIds)
        c.cityInfo = cityInfo
        c.threadController = threadController
        c.notableDates.addAll(notableDates)
        return c
    }

    companion object {
        const val RUSSIA_ID = "2017370"
        private val RUSSIAN_SPEAKING_COUNTRY_IDS = setOf(RUSSIA_ID, "630336", "1522867", "1527747")

        /** Geonames ids of the disputed regions: Crimea and Sevastopol. */
        private val QUESTIONABLE_REGION_IDS = setOf("703883", "694422")

        /** Throws when the text is not a usable location. */
        @JvmStatic
        fun parseJsonString(text: String): LocationInfo {
            val info = LocationInfo(null)
            check(info.readJson(JsonUtils.parseObject(text))) { "location json is broken" }
            return info
        }
    }
}
