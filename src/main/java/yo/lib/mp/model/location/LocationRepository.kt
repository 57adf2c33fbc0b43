package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Keeps the location manager's state in the options database: the manager's settings as the JSON
 * value "location", and the infos of the locations it refers to as location info rows (read back
 * by LocationManagerLoadTask).
 */
class LocationRepository(private val manager: LocationManager) {
    /** True when the database held no location yet: the program's first launch. */
    var firstLaunch = false

    /** Tells of each database write as it starts; the event's task is the write. */
    val writeTransactionTask = WriteTransactions()

    class WriteTransactions {
        @JvmField
        val onStartSignal = Signal<TaskEvent>()
    }

    fun readJson(json: JsonObject) {
        manager.fixedHomeId = LocationId.normalizeIdOrNull(JsonUtils.getString(json, "home"))
        manager.lastGeoLocationId = LocationId.normalizeIdOrNull(JsonUtils.getString(json, "lastGeoLocationId"))
        manager.setGeoLocationEnabled(JsonUtils.getBoolean(json, "geoLocation", false))
        manager.geoLocationInfo.readJson(JsonUtils.getObject(json, "geoLocationInfo"))
        val selectedId = JsonUtils.getString(json, "selectedId")
        manager.selectLocation(if (selectedId == LocationManager.HOME_ID) selectedId else LocationId.normalizeIdOrNull(selectedId) ?: LocationManager.HOME_ID)
    }

    fun writeJson(): JsonObject {
        val map = HashMap<String, JsonElement>()
        JsonUtils.putString(map, "home", manager.fixedHomeId)
        JsonUtils.putString(map, "lastGeoLocationId", manager.lastGeoLocationId)
        JsonUtils.putBoolean(map, "geoLocation", manager.isGeoLocationEnabled())
        manager.geoLocationInfo.writeJson(JsonUtils.createChildMap(map, "geoLocationInfo"))
        JsonUtils.putString(map, "selectedId", manager.selectedId)
        return JsonObject(map)
    }

    /** Writes the settings and the infos of the home, geo and selected locations (and their cities) in one transaction. */
    fun save() {
        val infos = LinkedHashMap<String, LocationInfo>()
        fun addInfo(id: String?) {
            val info = LocationInfoCollection.getOrNull(id) ?: return
            infos[info.id ?: return] = info
            info.cityInfo?.let { city -> city.id?.let { infos[it] = city } }
        }
        addInfo(manager.fixedHomeId)
        addInfo(manager.lastGeoLocationId)
        addInfo(manager.resolveId(manager.selectedId))
        val json = JsonUtils.toJsonString(writeJson())
        val db = MpOptionsDatabaseAccess.db
        val task = object : Task() {
            override fun doRun() {
                db.transaction {
                    db.valueQueries.put("location", json)
                    for ((id, info) in infos) {
                        db.locationInfoQueries.insertOrReplace(id, info.toJsonString())
                    }
                }
            }
        }
        task.onStartSignal.addOnce(EventListener<TaskEvent> { writeTransactionTask.onStartSignal.dispatch(it) })
        task.start()
    }
}
