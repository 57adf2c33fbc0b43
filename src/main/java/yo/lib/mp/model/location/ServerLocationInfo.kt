package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * A location as the server describes it: id, name, the geonames path (country first), position,
 * time zone and the digest that changes whenever the server's data of the place change.
 */
class ServerLocationInfo {
    var id: String? = null
    var name: String? = null
    var path: String? = null
    var cityId: String? = null
    /** The names of the place's region and country. */
    var region: String? = null
    var country: String? = null
    /** The country's ISO 3166 code, lower case (e.g. "us"); null when not known. */
    var countryCode: String? = null
    /** The geonames feature code, e.g. "PPL" for a town, "PPLX" for a part of one. */
    private var featureCode: String? = null
    /** The station that observes the place's current weather; null when none. */
    private var stationInfo: StationInfo? = null
    /** The weather stations around the place, each with its position. */
    var stations: List<StationInfo> = emptyList()
    var digest: String? = null

    /** Forgets the digest, so the next request downloads the info in full. */
    fun discardDigest() {
        digest = null
    }
    var latitude = Float.NaN
    var longitude = Float.NaN
    /** Hours from GMT, e.g. 1 for "01:00", -3.5 for "-03:30". */
    var timeZone = 0f
    private val providerIds = HashMap<String, String>()

    /** A district is a part of a city ([cityId]). */
    val isDistrict: Boolean
        get() = cityId != null

    /** The country's geonames id: the first part of [path]. */
    val countryId: String?
        get() = path?.split("/")?.firstOrNull()?.takeIf { it.isNotEmpty() }

    fun getFeatureCode(): String? = featureCode

    fun getStationInfo(): StationInfo? = stationInfo

    fun getProviderId(providerType: String): String? = providerIds[providerType]

    fun copy(): ServerLocationInfo {
        val c = ServerLocationInfo()
        c.id = id; c.name = name; c.path = path; c.cityId = cityId; c.digest = digest
        c.region = region; c.country = country; c.countryCode = countryCode; c.featureCode = featureCode; c.stationInfo = stationInfo
        c.stations = stations
        c.latitude = latitude; c.longitude = longitude; c.timeZone = timeZone
        c.providerIds.putAll(providerIds)
        return c
    }

    /** False when the JSON has no id. */
    fun readJson(json: JsonObject?): Boolean {
        id = LocationId.normalizeIdOrNull(JsonUtils.getString(json, "id")) ?: return false
        name = JsonUtils.getString(json, "name")
        path = JsonUtils.getString(json, "path")
        cityId = LocationId.normalizeIdOrNull(JsonUtils.getString(json, "city_id"))
        region = JsonUtils.getString(json, "region")
        country = JsonUtils.getString(json, "country")
        countryCode = JsonUtils.getString(json, "country_code")?.lowercase()
        featureCode = JsonUtils.getString(json, "fcode")
        stationInfo = JsonUtils.getObject(json, "station")?.let {
            StationInfo(JsonUtils.getString(it, "id"), JsonUtils.getString(it, "name"), JsonUtils.getBoolean(it, "pws", false))
        }
        stations = JsonUtils.getArray(json, "stations")?.map { JsonUtils.toJsonObject(it) }?.map {
            StationInfo(JsonUtils.getString(it, "id"), JsonUtils.getString(it, "name"), JsonUtils.getBoolean(it, "pws", false)).apply {
                latitude = JsonUtils.getString(it, "latitude")?.toFloatOrNull() ?: Float.NaN
                longitude = JsonUtils.getString(it, "longitude")?.toFloatOrNull() ?: Float.NaN
            }
        } ?: emptyList()
        digest = JsonUtils.getString(json, "e_digest")
        latitude = JsonUtils.getString(json, "latitude")?.toFloatOrNull() ?: Float.NaN
        longitude = JsonUtils.getString(json, "longitude")?.toFloatOrNull() ?: Float.NaN
        timeZone = parseTimeZone(JsonUtils.getString(json, "e_time_zone"))
        providerIds.clear()
        JsonUtils.getObject(json, "providers")?.keys?.forEach { type ->
            JsonUtils.getString(JsonUtils.getObject(json, "providers"), type)?.let { providerIds[type] = it }
        }
        return true
    }

    /** Writes the fields in the form readJson() reads. */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", id)
        JsonUtils.putString(map, "name", name)
        JsonUtils.putString(map, "path", path)
        JsonUtils.putString(map, "city_id", cityId)
        JsonUtils.putString(map, "region", region)
        JsonUtils.putString(map, "country", country)
        JsonUtils.putString(map, "country_code", countryCode)
        JsonUtils.putString(map, "fcode", featureCode)
        stationInfo?.let {
            val station = JsonUtils.createChildMap(map, "station")
            JsonUtils.putString(station, "id", it.getId())
            JsonUtils.putString(station, "name", it.getName())
            JsonUtils.putBooleanWithDefault(station, "pws", it.isPws(), false)
        }
        if (stations.isNotEmpty()) map["stations"] = JsonArray(stations.map {
            val station = HashMap<String, JsonElement>()
            JsonUtils.putString(station, "id", it.getId())
            JsonUtils.putString(station, "name", it.getName())
            JsonUtils.putBooleanWithDefault(station, "pws", it.isPws(), false)
            JsonUtils.putString(station, "latitude", it.latitude.toString())
            JsonUtils.putString(station, "longitude", it.longitude.toString())
            JsonObject(station)
        })
        JsonUtils.putString(map, "e_digest", digest)
        if (!latitude.isNaN()) JsonUtils.putString(map, "latitude", latitude.toString())
        if (!longitude.isNaN()) JsonUtils.putString(map, "longitude", longitude.toString())
        JsonUtils.putString(map, "e_time_zone", formatTimeZone(timeZone))
        if (providerIds.isNotEmpty()) {
            val providers = JsonUtils.createChildMap(map, "providers")
            providerIds.forEach { (type, providerId) -> JsonUtils.putString(providers, type, providerId) }
        }
    }

    companion object {
        /** The "hh:mm" form of [hours] that parseTimeZone() reads, "-" before negative ones. */
        fun formatTimeZone(hours: Float): String {
            val minutes = Math.round(Math.abs(hours) * 60)
            val text = String.format("%02d:%02d", minutes / 60, minutes % 60)
            return if (hours < 0) "-$text" else text
        }


        /** "hh:mm" with an optional sign to hours; 0 for null or bad text. */
        fun parseTimeZone(text: String?): Float {
            if (text == null) return 0f
            val negative = text.startsWith("-")
            val parts = text.trimStart('-', '+').split(":")
            val hours = parts[0].toIntOrNull() ?: return 0f
            val minutes = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val value = hours + minutes / 60f
            return if (negative) -value else value
        }
    }
}
