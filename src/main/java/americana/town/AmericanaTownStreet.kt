/*
 * Sets up a town street scene. onStart takes the preloaded sprite tree and load task, lays out
 * roads and crossing spots, copies the sidewalk's scale, and then places house gates and a café
 * along the sidewalks. Each gate is registered as a spawn point and a street location, and is
 * attached to lane 0 of its car street. Traffic comes from a TownTrafficSpawner, scenery from five
 * fixed spots, and pedestrians get an even left/right chance once attached. onDisposed cancels a
 * preload that is still pending and frees the sprite tree.
 */
package americana.town

import actors.WalkScript
import app.americana.scene.AmericanaLandscape
import app.welrivex.cafe.CafeChairLocation
import app.welrivex.cafe.CafeManager
import app.welrivex.cafe.CafeTable
import traffic.CarStreet
import core.Logger
import landscape.SpotLocation
import rs.lib.mp.task.Task
import script.YachtMover as Script
import seating.SeatArea
import welrivex.Crosswalk
import welrivex.DoorVisitor as GateLocation
import welrivex.Lane
import welrivex.Intersection
import welrivex.NetworkStatus
import welrivex.PreloadTask
import welrivex.Road
import welrivex.SceneryController
import welrivex.Sidewalk
import welrivex.WelriVex
import welrivex.StreetLocation
import welrivex.TownGate
import welrivex.TrafficController

class AmericanaTownStreet : WelriVex {
    /**
     * Set by createPreloadTask and cleared by onStart once its results are taken. While it is
     * non-null, onDisposed cancels it if it is still running.
     */
    private var preloadTask2: PreloadTask? = null
    /**
     * Handed to setupRoads in onStart. Later code casts streets[0] and [3] to CarStreet and
     * streets[1] and [4] to Sidewalk, which matches the order here. Both crosswalks use z values
     * 1095 and 860, the edges of the sidewalks at indices 4 and 1.
     */
    @JvmField
    var streetPieces: Array<Road> = arrayOf<Road>(
        CarStreet(
            0f, 1200f, 831f, 810f, arrayOf<Lane>(
                Lane(1, 831f, 831f),
                Lane(2, 800f, 800f)
            )
        ),
        Sidewalk(0f, 1200f, 852f, 860f),
        Sidewalk(0f, 1200f, 975f),
        CarStreet(
            0f, 1200f, 1000f, 1070f, arrayOf<Lane>(
                Lane(1, 1050f, 1050f),
                Lane(2, 1000f, 1000f)
            )
        ),
        Sidewalk(0f, 1200f, 1085f, 1095f),
        Crosswalk(403f, 403f, 25f, 30f, 1095f, 860f),
        Crosswalk(790f, 790f, 25f, 30f, 1095f, 860f)
    )
    /**
     * The entries are indexed by position; each column has a (n, 0) and a (n, 1) entry.
     */
    private val gateSpots: Array<Intersection> = arrayOf<Intersection>(
        Intersection(0, 0),
        Intersection(1, 0),
        Intersection(2, 0),
        Intersection(3, 0),
        Intersection(4, 0),
        Intersection(0, 1),
        Intersection(1, 1),
        Intersection(2, 1),
        Intersection(3, 1),
        Intersection(4, 1)
    )

    /**
     * Builds two tables with two chairs each on the sidewalk at streets[1], and sets each chair's
     * manager and table before addChair. The final argument alternates 2 then 1 within each table.
     * Coordinates are multiplied by scale, so scale must be set before this runs. With scale 1,
     * cafeChair1 gets (626, 890) and (620, 1117); with scale 0.5 it gets (313, 445) and (310,
     * 558.5).
     */
    private fun buildCafe(): CafeManager {
        val s = scale
        val sidewalk = streets[1] as Sidewalk
        val cafeManager = CafeManager(this)
        setBackgroundLayer(cafeManager)
        val cafeTable1 = CafeTable("cafeTable1")
        cafeManager.addTable(cafeTable1)
        val y1 = 890 * s
        val y2 = 1117 * s
        val cafeChair1 = CafeChairLocation(
            "cafeChair1", sidewalk,
            626 * s, y1, 620 * s, y2, 2
        )
        cafeChair1.cafe = cafeManager
        cafeChair1.table = cafeTable1
        cafeManager.addChair(cafeChair1)
        val cafeChair2 = CafeChairLocation(
            "cafeChair2", sidewalk,
            654 * s, y1, 660 * s, y2, 1
        )
        cafeChair2.cafe = cafeManager
        cafeChair2.table = cafeTable1
        cafeManager.addChair(cafeChair2)
        val cafeTable2 = CafeTable("cafeTable2")
        cafeManager.addTable(cafeTable2)
        val cafeChair3 = CafeChairLocation(
            "cafeChair3", sidewalk,
            724 * s, y1, 715 * s, y2, 2
        )
        cafeChair3.cafe = cafeManager
        cafeChair3.table = cafeTable2
        cafeManager.addChair(cafeChair3)
        val cafeChair4 = CafeChairLocation(
            "cafeChair4", sidewalk,
            753 * s, y1, 760 * s, y2, 1
        )
        cafeChair4.cafe = cafeManager
        cafeChair4.table = cafeTable2
        cafeManager.addChair(cafeChair4)
        return cafeManager
    }


    constructor(name: String?) : super(name)

    /**
     * Creates six gates for the first house line, on streets[1] and linked to streets[0], and four
     * for the second line, on streets[4] and linked to streets[3]. The café is built between the
     * two groups. The landscape is cast to AmericanaLandscape, so any other landscape throws
     * ClassCastException here.
     */
    private fun placeGates() {
        val sidewalk = streets[1] as Sidewalk
        val landscape = landscapeView.landscape as AmericanaLandscape
        val houseLine1 = landscape.houseLine1
        val from = streets[0] as CarStreet
        val gates = listOf<GateLocation>(
            TownGate(
                this, houseLine1.house1.body.door(),
                "house1", sidewalk, from
            ),
            TownGate(
                this,
                houseLine1.house2.requireBody().door(), "house2", sidewalk, from
            ),
            TownGate(
                this, houseLine1.shop.body.door3(),
                "shop", sidewalk, from
            ),
            TownGate(
                this,
                houseLine1.cafe.body.door(), "cafe", sidewalk, from
            ),
            TownGate(
                this, houseLine1.house3.requireBody().door(),
                "house3", sidewalk, from
            ),
            TownGate(
                this, houseLine1.house4.body.door(),
                "house4", sidewalk, from
            )
        )
        // checkNotNull throws IllegalStateException when the street has no lanes, before any gate
        // is registered.
        val lanes = checkNotNull(from.lanes)
        lanes[0].gates = gates
        var i = 0
        val n = gates.size
        while (i < n) {
            addSpawnPoint(gates[i])
            addStreetLocation(gates[i])
            i++
        }
        setBackgroundLayer(buildCafe())

        val sidewalk2 = streets[4] as Sidewalk
        val from2 = streets[3] as CarStreet
        val houseLine2 = landscape.houseLine2
        val gates2 = listOf<GateLocation>(
            TownGate(
                this,
                houseLine2.church.door(), "church", sidewalk2, from2
            ),
            TownGate(
                this, houseLine2.townHall.door(),
                "townHall.door1", sidewalk2, from2
            ),
            TownGate(
                this,
                houseLine2.townHall.door2(), "townHall.door2", sidewalk2, from2
            ),
            TownGate(
                this, houseLine2.house2.door(),
                "house2", sidewalk2, from2
            )
        )
        var i2 = 0
        val n2 = gates2.size
        while (i2 < n2) {
            addSpawnPoint(gates2[i2])
            addStreetLocation(gates2[i2])
            i2++
        }
        // The second house line's gates are attached to lane 0 of the second street.
        checkNotNull(from2.lanes)[0].gates = gates2
    }

    /**
     * Adds a new actor at speed 0.1 and asks the first area, cast to SeatArea, for a free seat.
     * When none is found it only logs, and the actor stays added without a seat.
     */
    private fun seatGuest() {
        val actor = actorManager.createActor(6)
        actor.setSpeed(0.1f)
        addActor(actor)
        val seatArea = areas[0] as SeatArea
        val freeSeat = seatArea.findFreeSeat(actor)
        if (freeSeat == null) {
            Logger.warn("All seats are busy")
            return
        }
        seatArea.occupy(freeSeat)
    }

    /**
     * Walks a new actor from x 350, on the center line of the sidewalk at streets[1], to the
     * location named "area2", along the path actorManager finds. A missing or differently typed
     * "area2" makes the cast throw.
     */
    private fun walkToArea2() {
        val actor = actorManager.createActor(6)
        actor.setSpeed(0.1f)
        addActor(actor)

        val sidewalk = streets[1] as Sidewalk
        val aRoadProvider = StreetLocation()
        aRoadProvider.road = sidewalk
        aRoadProvider.posX = 350f
        aRoadProvider.posZ = sidewalk.centerZ

        val streetLocation2 = findLocation("area2") as StreetLocation
        val walkScript: Script = WalkScript(
            actor,
            actorManager.findPath(aRoadProvider, streetLocation2)
        )
        walkScript.callback = object : Script.Callback {
            override fun onFinish(script: Script) {
            }
        }
        actor.runScript(walkScript)
    }

    /**
     * checkNotNull throws IllegalStateException when no traffic controller exists.
     */
    private fun lockControls() {
        val c = trafficController
        checkNotNull(c).setEnabled(false)
    }

    private fun triggerSeating() {
        seatGuest()
    }

    private fun triggerWalk() {
        walkToArea2()
    }

    /**
     * A preload still held here was never taken by onStart, so it is cancelled if running and the
     * reference is dropped. actorsSpriteTree is assigned only in onStart, which is why it is
     * disposed only once started.
     */
    protected override fun onDisposed() {
        Logger.log("AmericanaStreeetLife.doDispose()")
        val task = preloadTask2
        if (task != null) {
            Logger.log("classicTownActorsPreloadTask.isRunning()=" + task.isRunning())
            if (task.isRunning()) {
                task.cancel()
            }
            preloadTask2 = null
        }

        if (isStarted) {
            actorsSpriteTree.dispose()
        }

        super.onDisposed()
    }

    /**
     * q seats a guest, w sends one walking and e disables traffic. Only these three return true;
     * null or any other key returns false.
     */
    protected override fun onCommand(key: String?): Boolean {
        if ("q" == key) {
            triggerSeating()
            return true
        }

        if ("w" == key) {
            triggerWalk()
            return true
        }

        if ("e" == key) {
            lockControls()
            return true
        }

        return false
    }

    /**
     * A null preloadTask2, meaning createPreloadTask has not run, throws IllegalStateException.
     * Clearing the reference afterwards keeps onDisposed from cancelling a task whose results are
     * in use. The order matters: setupRoads, then scale, then placeGates, because buildCafe
     * multiplies by scale.
     */
    protected override fun onStart() {
        super.onStart()
        Logger.log("AmericanaWelriVex.doStart()")
        val preloadTask = preloadTask2 ?: error("Required value was null.")
        actorsSpriteTree = preloadTask.spriteTree
        pendingTask = preloadTask.loadTask
        preloadTask2 = null

        val roads = streetPieces
        val spots = gateSpots
        setupRoads(roads, spots)

        val sidewalk = streets[1] as Sidewalk
        scale = sidewalk.scale
        placeGates()
    }

    /**
     * Each traffic controller draws its cars from a new TownTrafficSpawner.
     */
    protected override fun createTrafficController(): TrafficController {
        val result = TrafficController(this)
        val carSpawner = TownTrafficSpawner(this)
        result.setCarSpawner(carSpawner)
        return result
    }

    /**
     * The first spot is placed through createAt with three coordinates; the other four are placed
     * on the ground with two.
     */
    protected override fun createSceneryController(): SceneryController {
        val result = SceneryController(this)
        val spots = arrayOf<SpotLocation>(
            SpotLocation.createAt(540f, 300f, 1034f),
            SpotLocation.createOnGround(640f, 1146f),
            SpotLocation.createOnGround(315f, 1127f),
            SpotLocation.createOnGround(384f, 1047f),
            SpotLocation.createOnGround(590f, 1105f)
        )
        result.setSpots(spots)
        return result
    }

    /**
     * Splits pedestrian turns evenly, 0.5 to each side, and does nothing without a pedestrian
     * controller.
     */
    protected override fun onAttached() {
        super.onAttached()

        val locationController = pedestrianController
        if (locationController == null) return
        val status = locationController.chances
        status[NetworkStatus.LEFT_CHANCE] = 0.5f
        status[NetworkStatus.RIGHT_CHANCE] = 0.5f
    }

    /**
     * Kept so that onStart can take its sprite tree and load task, and onDisposed can cancel it.
     */
    protected override fun createPreloadTask(): Task {
        val task = PreloadTask(renderer)
        preloadTask2 = task
        return task
    }
}
