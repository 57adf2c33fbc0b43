/*
 * Saves locations through LocationManager.apply into the options database, clears memory, and
 * reads them back with LocationManagerLoadTask. It checks ids, coordinates, time zones, city links
 * and the default place that is always present. It also reads appdata file entities through their
 * DAO. The last test checks how the shared YoModel.locationManager resolves home, city and
 * selected ids, and how LandscapeManager picks a landscape from them. LocationInfoCollection and
 * that manager are shared state, so every test starts from a cleared collection, and tearDown
 * resets the manager, closes the database and turns the forced geo landscape off.
 */
package yo.lib.mp.model.location

import appdata.AppdataEntity
import core.ContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.LoadAppdataFileEntities
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import testing.runUntilFinished

/**
 * Locations kept in the options database and read back by LocationManagerLoadTask, and the rules
 * of the home and selected locations (with the landscape each one shows).
 */
@RunWith(RobolectricTestRunner::class)
class LocationDatabaseTest {
    /**
     * A city with its own landscape, test.town.
     */
    private val paris = """{"landscape":"test.town","server":{"id":"gn:2988507","name":"Paris",
        "path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00",
        "e_digest":"d1"}}"""
    /**
     * A district whose city_id points at the Paris record; it has no landscape key.
     */
    private val montmartre = """{"server":{"id":"gn:6618607","name":"Montmartre","city_id":"2988507",
        "path":"3017382/3012874/2988507/6618607","latitude":"48.88","longitude":"2.34","e_time_zone":"01:00"}}"""
    /**
     * A place whose landscape is "#global"; later checks show this resolves to the default
     * landscape unless the geo landscape applies.
     */
    private val rome = """{"landscape":"#global","server":{"id":"gn:3169070","name":"Rome","path":"3175395/3169070",
        "latitude":"41.89","longitude":"12.48","e_time_zone":"01:00"}}"""

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        // Otherwise infos left by an earlier test would leak into lookups and saves.
        LocationInfoCollection.clear()
    }

    @After
    fun tearDown() {
        // Closes the database and restores the shared manager and device flag, since
        // homeAndSelectedLocationRules changes them on YoModel's single instance.
        MpOptionsDatabaseAccess.close()
        LocationInfoCollection.clear()
        val m = YoModel.locationManager
        m.fixedHomeId = null
        m.lastGeoLocationId = null
        m.setGeoLocationEnabled(false)
        m.geoLocationInfo.landscape = null
        m.selectLocation(LocationManager.HOME_ID)
        device.DeviceProfile.geoLandscapeForced = false
    }

    private fun runToFinish(task: Task) {
        task.start()
        runUntilFinished(task)
    }

    @Test
    fun locationsSavedByTheManagerAreLoadedBackFromTheDatabase() {
        // Paris goes in first so the district can be linked to its stored city.
        LocationInfoCollection.put(LocationInfo.parseJsonString(paris))
        val district = LocationInfo.parseJsonString(montmartre)
        district.cityInfo = LocationInfoCollection.get("gn:2988507")
        LocationInfoCollection.put(district)

        val manager = LocationManager()
        var delta: LocationManagerDelta? = null
        // Keeps the last delta the manager dispatches, to show what apply saved.
        manager.onChange.add(EventListener { delta = (it as DeltaEvent).delta as LocationManagerDelta })
        manager.fixedHomeId = "gn:6618607"
        manager.geoLocationInfo.landscape = "test.sea"
        manager.selectLocation(LocationManager.HOME_ID)
        // apply writes the changes and reports them in one delta, here with the home flag set.
        manager.apply()
        assertTrue(delta!!.home)
        // Nothing changed since: no second save, no event
        delta = null
        // The second apply finds nothing changed and dispatches nothing, so delta stays null.
        manager.apply()
        assertNull(delta)

        // A new run: nothing in memory, everything read from the database
        LocationInfoCollection.clear()
        val loaded = LocationManager()
        val task = LocationManagerLoadTask(loaded)
        // The load task fills both the collection and the new manager from the database alone.
        runToFinish(task)
        assertTrue(task.error?.toString(), task.isSuccess)
        // Stored data means this is not a first launch.
        assertFalse(loaded.repository.firstLaunch)
        assertEquals("gn:6618607", loaded.fixedHomeId)
        assertEquals(LocationManager.HOME_ID, loaded.selectedId)
        assertEquals("test.sea", loaded.geoLocationInfo.landscape)

        val readDistrict = LocationInfoCollection.get("gn:6618607")
        assertEquals("Montmartre", readDistrict.serverInfo.name)
        // The latitude, stored as the string "48.88", comes back as a float.
        assertEquals(48.88f, readDistrict.serverInfo.latitude, 0.001f)
        // The district is linked to its city, which came from the database too
        assertEquals("gn:2988507", readDistrict.cityInfo!!.id)
        assertEquals("test.town", LocationInfoCollection.get("gn:2988507").landscapeId)
        // The "01:00" time zone reads as 1 hour.
        assertEquals(1f, readDistrict.timeZone, 0f)
        // Oxford, the default place, is always there
        assertEquals("Oxford", LocationInfoCollection.get(LocationManager.DEFAULT_HOME_ID).serverInfo.name)
    }

    @Test
    fun aDistrictStoredWithoutItsCityIsSkippedAndTheOthersAreLoaded() {
        // the district's city was never registered, so the district is stored alone
        LocationInfoCollection.put(LocationInfo.parseJsonString(montmartre))
        LocationInfoCollection.put(LocationInfo.parseJsonString(rome))
        val manager = LocationManager()
        manager.fixedHomeId = "gn:6618607"
        manager.lastGeoLocationId = "gn:3169070"
        manager.selectLocation(LocationManager.HOME_ID)
        manager.apply()

        LocationInfoCollection.clear()
        val task = LocationManagerLoadTask(LocationManager())
        runToFinish(task)
        assertTrue(task.error?.toString(), task.isSuccess)
        // The district is missing after loading, yet the task still succeeds.
        assertNull(LocationInfoCollection.getOrNull("gn:6618607"))
        assertEquals("Rome", LocationInfoCollection.get("gn:3169070").serverInfo.name)
        assertEquals("Oxford", LocationInfoCollection.get(LocationManager.DEFAULT_HOME_ID).serverInfo.name)
    }

    @Test
    fun anEmptyDatabaseIsTheFirstLaunch() {
        val manager = LocationManager()
        val task = LocationManagerLoadTask(manager)
        runToFinish(task)
        assertTrue(task.isSuccess)
        // An empty database counts as a first launch: there is no fixed home, and home resolves to
        // the default place, which is added to the collection anyway.
        assertTrue(manager.repository.firstLaunch)
        assertNull(manager.fixedHomeId)
        assertNotNull(LocationInfoCollection.getOrNull("gn:2640729"))
        assertEquals("gn:2640729", manager.resolveHomeId())
    }

    @Test
    fun appdataFileEntitiesAreReadFromTheDatabase() {
        // The DAO is used directly, before any task runs, so the rows are already in the database
        // when LoadAppdataFileEntities reads it.
        val dao = MpOptionsDatabaseAccess.db.appdataDao
        dao.insert(AppdataEntity("water/foam_0.jpg", 1000L))
        dao.insert(AppdataEntity("water/ice_0.jpg", 2000L))
        dao.insert(AppdataEntity("water/foam_0.jpg", 3000L))
        val task = LoadAppdataFileEntities()
        runToFinish(task)
        // The two rows for foam_0.jpg yield one entity carrying the last inserted timestamp, 3000
        // rather than 1000; the order of the list is checked as well.
        assertEquals(listOf("water/foam_0.jpg" to 3000L, "water/ice_0.jpg" to 2000L),
            task.entities.map { it.path to it.timestamp })
    }

    @Test
    fun homeAndSelectedLocationRules() {
        LocationInfoCollection.put(LocationInfo.parseJsonString(paris))
        val district = LocationInfo.parseJsonString(montmartre)
        LocationInfoCollection.put(district)
        LocationInfoCollection.put(LocationInfo.parseJsonString(rome))
        // The shared manager from YoModel, which tearDown restores; LandscapeManager below reads
        // its state.
        val m = YoModel.locationManager

        // Home: the default place, then the geo location's place once geo location is on, then a fixed home
        assertEquals(LocationManager.DEFAULT_HOME_ID, m.resolveHomeId())
        m.lastGeoLocationId = "gn:3169070"
        // A remembered geo location does not count while geo location is off.
        assertEquals(LocationManager.DEFAULT_HOME_ID, m.resolveHomeId())
        m.setGeoLocationEnabled(true)
        // With geo location on, HOME_ID stands for the last geo location, Rome.
        assertEquals("gn:3169070", m.resolveId(LocationManager.HOME_ID))
        m.fixedHomeId = "gn:6618607"
        // A fixed home takes precedence over the geo location.
        assertEquals("gn:6618607", m.resolveHomeId())
        // An id other than HOME_ID resolves to itself.
        assertEquals("gn:2988507", m.resolveId("gn:2988507"))
        // A district stands for its city
        assertEquals("gn:2988507", m.resolveCityIdOrNull(LocationManager.HOME_ID))
        assertEquals("gn:3169070", m.resolveCityIdOrNull("gn:3169070"))
        // A null id gives null, not the home city.
        assertNull(m.resolveCityIdOrNull(null))

        // Landscapes: a place's own, the default for "#global", the geo landscape at home
        val landscapes = LandscapeManager()
        m.geoLocationInfo.landscape = "test.sea"
        // Selecting Paris directly gives Paris's own landscape.
        m.selectLocation("gn:2988507")
        assertEquals("gn:2988507", m.selectedId)
        assertEquals("test.town", landscapes.resolveSelectedLandscapeId())
        // Rome is the geo location and geo is on, so the geo landscape takes the place of its
        // "#global" landscape.
        assertEquals("test.sea", landscapes.findLandscapeIdForLocationId("gn:3169070"))
        m.setGeoLocationEnabled(false)
        // With geo off, "#global" falls back to the default landscape.
        assertEquals(LandscapeManager.defaultLandscapeId, landscapes.findLandscapeIdForLocationId("gn:3169070"))
        m.setGeoLocationEnabled(true)
        // Home is the district of Paris, which has a landscape of its own: kept unless the geo one is forced
        assertEquals("test.town", landscapes.findLandscapeIdForLocationId(LocationManager.HOME_ID))
        device.DeviceProfile.geoLandscapeForced = true
        // Forcing the geo landscape on the device overrides the landscape home would otherwise
        // show.
        assertEquals("test.sea", landscapes.findLandscapeIdForLocationId(LocationManager.HOME_ID))
        // An unknown place gets the default landscape
        assertEquals(LandscapeManager.defaultLandscapeId, landscapes.findLandscapeIdForLocationId("gn:1"))
    }
}
