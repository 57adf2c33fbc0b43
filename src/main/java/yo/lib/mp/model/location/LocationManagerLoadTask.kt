/*
 * Loads saved locations when the task starts. doStart reads the database through a DbTransaction
 * on the IO dispatcher, then fills LocationInfoCollection from the stored infos and passes the
 * stored options json to the manager's repository. addLocationInfos copies each stored info, links
 * districts to their city, registers entries not already present, and adds an Oxford entry when
 * the stored map lacks it. A read error ends the task through errorFinish; otherwise done() is
 * called, and doFinish applies the result with locationManager.apply().
 */
package yo.lib.mp.model.location

import kotlinx.coroutines.Dispatchers

import storage.DbEntry

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtils as JsonConvert

import core.Clock
import core.Logger

import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils as JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import crash.CrashReporter as Crashlytics

import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationManagerLoadTask(val locationManager: LocationManager) : Task() {

    /**
     * Must run off the main thread. The infos are copied first, and threadController and cityInfo
     * are set only on the copies. For a district, the city is looked up first in the collection
     * and then among the copies. A city found only among the copies is registered before the
     * district points at it.
     */
    fun addLocationInfos(readLocationMap: HashMap<String, LocationInfo>) {
        Clock.threadController().requireNotMain()
        val infoMap = readLocationMap.mapValues { it.value.copy() }
        for ((id, info) in infoMap) {
            info.threadController = Clock.threadController()
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict) {
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                var cityInfo: LocationInfo? = LocationInfoCollection.getOrNull(cityId)
                cityInfo?.threadController = Clock.threadController()
                if (cityInfo == null) {
                    cityInfo = infoMap[cityId]
                    if (cityInfo == null) {
                        Crashlytics.setCustomKey("id", id)
                        Crashlytics.setCustomKey("cityId", cityId)
                        Crashlytics.logException(IllegalStateException("cityInfo missing"))
                        // A district whose city is neither registered nor in the stored map is
                        // skipped, and the pass goes on with the remaining entries.
                        continue
                    } else {
                        LocationInfoCollection.put(cityInfo)
                    }
                }
                info.cityInfo = cityInfo
            }
            // Entries already in the collection are kept, so a stored copy with the same id is not
            // put over them. A city registered earlier while its district was handled is also
            // skipped when its own turn comes, since the same copy is already present.
            if (LocationInfoCollection.getOrNull(id) == null) {
                LocationInfoCollection.put(info)
            }
        }

        // Oxford is always registered when the stored locations do not contain it
        if (!readLocationMap.containsKey("gn:2640729")) {
            // The check uses the keys of the original map, so an Oxford entry already read from
            // storage is left as it was.
            val defaultLocationInfoData = JsonConvert.toJsonObject(JsonUtil.parse("""        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""))
            val info = LocationInfo(null)
            // If readJson returns false, the built-in entry could not be read. This is treated as
            // fatal instead of being skipped.
            if (!info.readJson(defaultLocationInfoData)) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.put(info)
        }
    }

    override fun doFinish(e: TaskEvent) {
        locationManager.apply()
    }

    override fun doStart() {
        runBlocking {
            Clock.scope().launch(Dispatchers.Default) {
                runBlocking {
                    try {
                        // The database read runs on the IO dispatcher and hands the
                        // finished transaction back; its error, json and locationMap are read only
                        // after it returns.
                        val transaction = withContext(Dispatchers.IO) {
                            val transaction = DbTransaction()
                            transaction.run()
                            transaction
                        }
                        // If the task was cancelled while the read ran, the result is dropped, and
                        // neither done() nor errorFinish is called.
                        if (isCancelled) {
                            return@runBlocking
                        }
                        val error = transaction.error
                        if (error != null) {
                            errorFinish(error)
                            return@runBlocking
                        }
                        // firstLaunch is true exactly when no location infos were read. For
                        // example, an empty location table gives an empty map.
                        locationManager.repository.firstLaunch = transaction.locationMap.isEmpty()
                        addLocationInfos(transaction.locationMap)
                        val json = transaction.json
                        if (json != null) {
                            locationManager.repository.readJson(json)
                        }
                        done()
                    } catch (e: Exception) {
                        // Exceptions here are logged and rethrown, so they leave the coroutine
                        // instead of ending the task through errorFinish.
                        Logger.logError(e.stackTraceToString())
                        throw e
                    }
                }
            }
        }
    }

    // Reads the stored location options and location infos within one database transaction
    class DbTransaction : Runnable {
        /**
         * error is set only by the afterRollback callback. json stays null when there is no
         * "location" value row.
         */
        var error: RsError? = null
        var json: JsonObject? = null
        val locationMap = HashMap<String, LocationInfo>()

        override fun run() {
            val db = MpOptionsDatabaseAccess.db
            try {
                // An exception inside this block is logged and rethrown, which rolls the
                // transaction back. afterRollback then sets error, and the outer catch reports the
                // exception without rethrowing it.
                db.transaction {
                    afterRollback {
                        Logger.log("afterRollback()")
                        Crashlytics.logException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                        error = RsError("error", "Error")
                    }
                    afterCommit {
                        Logger.log("afterCommit()")
                    }
                    try {
                        val dbValue = db.valueQueries.get("location").executeAsOneOrNull()
                        val jsonData = dbValue?.value
                        if (jsonData != null) {
                            json = JsonUtil.parseObject(jsonData)
                        }
                        val dbEntries = db.locationInfoQueries.selectAll().executeAsList()
                        dbEntries.forEach { dbEntry: DbEntry ->
                            val locationInfo = LocationInfo.parseJsonString(dbEntry.json)
                            locationMap[dbEntry.id] = locationInfo
                        }
                    } catch (e: Exception) {
                        Logger.logError(e.stackTraceToString())
                        throw e
                    }
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }
}
