package yo.lib.mp.model.location

import astro.EarthPosition
import core.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadController
import time.TimeUtils

/**
 * What the program knows of one location: the server's description and the landscape picked for it.
 */
class LocationInfo(id: String?) {
    var serverInfo = ServerLocationInfo().also { it.id = id }
        private set
    var landscapeId: String? = null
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

    /** The place is in Russia (geonames country 2017370). */
    fun isRussia(): Boolean = serverInfo.countryId == RUSSIA_ID

    /** The place is outside the countries where Russian is commonly spoken. */
    fun isEmigrant(): Boolean = serverInfo.countryId !in RUSSIAN_SPEAKING_COUNTRY_IDS

    /** Whether the local date of [localTime] is one of the place's notable dates of [kind]. */
    fun isNotableDate(localTime: Long, kind: Int): Boolean {
        val month = TimeUtils.getMonth(localTime) + 1
        val date = String.format("%02d-%02d", month, TimeUtils.getDayOfMonth(localTime))
        return notableDates.any { it.first == date && it.second == kind }
    }

    /** Reads {"landscape": .., "server": {..}, "notable_dates": [{"date": "MM-dd", "kind": n}]}; false when the server part is unusable. */
    fun readJson(json: JsonObject?): Boolean {
        val server = ServerLocationInfo()
        if (!server.readJson(JsonUtils.getObject(json, "server"))) return false
        serverInfo = server
        landscapeId = JsonUtils.getString(json, "landscape")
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
        serverInfo.writeJson(JsonUtils.createChildMap(map, "server"))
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
        c.cityInfo = cityInfo
        c.threadController = threadController
        c.notableDates.addAll(notableDates)
        return c
    }

    companion object {
        const val RUSSIA_ID = "2017370"
        private val RUSSIAN_SPEAKING_COUNTRY_IDS = setOf(RUSSIA_ID, "630336", "1522867", "1527747")

        /** Throws when the text is not a usable location. */
        @JvmStatic
        fun parseJsonString(text: String): LocationInfo {
            val info = LocationInfo(null)
            check(info.readJson(JsonUtils.parseObject(text))) { "location json is broken" }
            return info
        }
    }
}
