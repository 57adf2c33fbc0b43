/*
 * Populates a landscape's sea with moving vessels and animals and keeps spawning them while the
 * landscape plays. A preload task loads the sprite tree. onAttached then places the water layer,
 * derives spawnScale from the regular vessel intervals, fills the screen with vessels that should
 * already be visible, seeds nextSpawnTimes for every vessel and animal name, and subscribes to
 * clock changes and playback ticks. On each tick spawnDueEntities spawns every entry whose time
 * has passed, and each spawn writes its next time back into that map. Large clock jumps rebuild
 * the scene, a persisted timestamp limits the Titanic scene, and onDetachShallow undoes the
 * subscriptions and removes the children.
 */
package ocean

import astronomy.SunRiseSet
import time.TimeUtils
import core.Clock
import core.DebugFlags
import core.Direction
import util.FloatRange
import core.Logger
import crash.CrashReporter as ErrorReporter
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils as JsonHelper
import rs.lib.mp.pixi.Point2 as Point
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.Task
import landscape.LandscapePart
import landscape.LandscapeView3
import rs.lib.mp.pixi.DisplayContainer
import scene.SpriteLoadTask
import app.water.WaterLayer
import ships.CargoShip
import ships.Speedboat
import ships.Titanic
import ships.VesselBase
import ships.WarShip
import ships.Yacht
import ships.YellowSubmarine
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Holds one water layer, which onAttached inserts beneath this part's container and
 * onDetachShallow removes again; vessel and animal instances are created per spawn and added as
 * children of the container.
 */
class OceanLife(val water: WaterLayer) : LandscapePart("life") {

    companion object {
        /**
         * Animal presets, keyed by the names used for spawning and for nextSpawnTimes.
         * getAnimalWeight reads each preset's interval, and the schedule multiplies the result by
         * 1000 before adding it to a millisecond clock, so the interval counts seconds.
         */
        private val animalInfos = hashMapOf(
            "Dolphin" to OceanAnimal.Companion.AnimalInfo(120f, FloatRange(50f, 300f), 6, 0.75f, 1f, 1.8f, FloatRange(.5f, 1.6f), 0.6f, 1.0f),
            "KillerWhale" to OceanAnimal.Companion.AnimalInfo(360f, FloatRange(50f, 300f), 8, 0.8f, 1f, 1.8f, FloatRange(0.3f, 1.2f), .5f, 1.75f),
            "WhaleTail" to OceanAnimal.Companion.AnimalInfo(720f, FloatRange(50f, 300f), 8, 2f, 0f, .5f, FloatRange(0.7f, 1f), 1f, .5f),
            "WhaleProfile" to OceanAnimal.Companion.AnimalInfo(960f, FloatRange(50f, 300f), 20, 2.5f, -0.5f, -1.5f, FloatRange(.8f, 1.1f), 1f, -2.6f)
        )

        /**
         * The preset classes below fix the shared geometry of one vessel family. Each vesselInfos
         * entry supplies only depressionAngle and frontDrawDiff, plus width and height for
         * BoatInfo and CarrierInfo.
         */
        class SpeedboatInfo(
            depressionAngle: Int,
            frontDrawDiff: Float
        ) : VesselBase.Companion.VesselInfo(
            width = 60f,
            height = 150f,
            zRange = FloatRange(300f, 500f),
            zMod = -0.5f,
            depressionAngle = depressionAngle,
            belowWaterHeight = 0,
            frontDrawDiff = frontDrawDiff
        )

        class FastBoatInfo(
            depressionAngle: Int,
            frontDrawDiff: Float
        ) : VesselBase.Companion.VesselInfo(
            width = 60f,
            height = 300f,
            zRange = FloatRange(150f, 500f),
            zMod = -0.5f,
            depressionAngle = depressionAngle,
            belowWaterHeight = 0,
            frontDrawDiff = frontDrawDiff
        )

        class YachtInfo(
            depressionAngle: Int,
            frontDrawDiff: Float
        ) : VesselBase.Companion.VesselInfo(
            width = 360f,
            height = 24f,
            zRange = FloatRange(400f, 1000f),
            zMod = 0f,
            depressionAngle = depressionAngle,
            belowWaterHeight = 0,
            frontDrawDiff = frontDrawDiff
        )

        class BoatInfo(
            width: Float,
            height: Float,
            depressionAngle: Int,
            frontDrawDiff: Float
        ) : VesselBase.Companion.VesselInfo(
            width = width,
            height = height,
            zRange = FloatRange(400f, 1000f),
            zMod = 0f,
            belowWaterHeight = 50,
            depressionAngle = depressionAngle,
            frontDrawDiff = frontDrawDiff
        )

        /**
         * frontDrawDiff defaults to 0, which the ContainerShip1, ContainerShip2 and MotorVessel
         * entries rely on.
         */
        class CarrierInfo(
            width: Float,
            height: Float,
            depressionAngle: Int,
            frontDrawDiff: Float = 0f
        ) : VesselBase.Companion.VesselInfo(
            width = width,
            height = height,
            zRange = FloatRange(1500f, 4400f),
            zMod = -0.6f,
            depressionAngle = depressionAngle,
            belowWaterHeight = 10000,
            frontDrawDiff = frontDrawDiff
        )

        /**
         * Takes height before frontDrawDiff, unlike the other presets, and always passes width 0.
         */
        class WarShipInfo(
            depressionAngle: Int,
            height: Float,
            frontDrawDiff: Float
        ) : VesselBase.Companion.VesselInfo(
            width = 0f,
            height = height,
            zRange = FloatRange(400f, 750f),
            zMod = 0f,
            depressionAngle = depressionAngle,
            belowWaterHeight = 99,
            frontDrawDiff = frontDrawDiff
        )

        /**
         * Every vessel name this part knows. The key picks the vessel class in spawnVessel through
         * the name tests below and also keys nextSpawnTimes. The info objects are shared by all
         * spawns of a name, so setSpawnDistance and zRange changes made in spawnVessel and
         * spawnTitanicAndIceberg persist for later vessels of that name.
         */
        private val vesselInfos: HashMap<String, VesselBase.Companion.VesselInfo> = hashMapOf(
            "Speedboat1" to FastBoatInfo(9, -.1f),
            "Speedboat2" to SpeedboatInfo(15, -.1f),
            "Speedboat3" to SpeedboatInfo(12, -.1f),
            "Speedboat4" to FastBoatInfo(8, -.1f),
            "Speedboat5" to SpeedboatInfo(12, -.03f),
            "Speedboat6" to SpeedboatInfo(14, -.2f),
            "Speedboat7" to FastBoatInfo(9, -.1f),
            "Speedboat8" to SpeedboatInfo(15, -.15f),
            "Speedboat9" to FastBoatInfo(9, -.15f),

            "Yacht1" to YachtInfo(14, -.02f),
            "Yacht2" to YachtInfo(15, -.05f),
            "Yacht3" to YachtInfo(10, -.06f),
            "Yacht4" to YachtInfo(15, -.05f),
            "Yacht5" to YachtInfo(14, -.09f),
            "Yacht6" to YachtInfo(14, 0f),
            "Yacht7" to YachtInfo(14, -.02f),

            "SailingShip1" to YachtInfo(38, -.05f),
            "SailingShip2" to YachtInfo(35, -.05f),
            "PirateShip1" to VesselBase.Companion.VesselInfo(10200f, 24f, FloatRange(400f, 1000f), 0f, 35, 0, -.05f),

            "Boat1" to BoatInfo(240f, 60f, 18, -.05f),
            "Boat2" to BoatInfo(240f, 62f, 19, -.05f),
            "Boat3" to BoatInfo(240f, 64f, 20, -.05f),
            "Tugboat1" to BoatInfo(240f, 64f, 23, -.0f),
            "YellowSubmarine" to VesselBase.Companion.VesselInfo(0f, 150f, FloatRange(200f, 200f), 0f, 16, 50, -.2f),

            "Carrier1" to CarrierInfo(360f, 100f, 100, -.03f),
            "Carrier2" to CarrierInfo(360f, 100f, 100, -.01f),
            "Carrier3" to CarrierInfo(360f, 100f, 100, -.02f),
            "Carrier4" to CarrierInfo(360f, 100f, 100, -.15f),
            "Carrier5" to CarrierInfo(360f, -100f, 100, -.13f),
            "Carrier6" to CarrierInfo(360f, 100f, 100, -.14f),
            "Carrier7" to CarrierInfo(360f, 100f, 100, -.02f),
            "Carrier8" to CarrierInfo(360f, 100f, 100, -.06f),
            "ContainerShip1" to CarrierInfo(360f, 100f, 100),
            "ContainerShip2" to CarrierInfo(360f, 100f, 85),
            "ContainerShip3" to CarrierInfo(360f, 100f, 80, -.01f),
            "MotorVessel" to CarrierInfo(360f, 100f, 100),

            "Titanic" to VesselBase.Companion.VesselInfo(900f, 720f, FloatRange(750f, 750f), 0f, 150, 10000, -.18f),
            "Iceberg" to VesselBase.Companion.VesselInfo(900f, 360f, FloatRange(750.1f, 750.1f), 0f, 50, 10000, 0f),

            "Ferry1" to CarrierInfo(360f, 100f, 75, -.06f),
            "Ferry2" to CarrierInfo(360f, 100f, 85, -.12f),
            "WarShip1" to WarShipInfo(45, 450f, -.16f),
            "WarShip2" to WarShipInfo(55, 350f, -.16f),
            "WarShip3" to WarShipInfo(65, 300f, -.16f),
            "WarShip4" to WarShipInfo(85, 250f, -.16f),
            "Submarine1" to WarShipInfo(85, 300f, -.2f),
        )

        /**
         * Case-insensitive prefix test that covers the Yacht, SailingShip and PirateShip entries;
         * these are built as Yacht and get the wind and night adjustments in getVesselWeight.
         */
        private fun isSailingVessel(name: String): Boolean {
            return name.startsWith("Yacht", ignoreCase = true)
                    || name.startsWith("Sailing", ignoreCase = true)
                    || name.startsWith("Pirate", ignoreCase = true)
        }

        /**
         * Matches all nine Speedboat entries; these get a random spawn distance in spawnVessel and
         * the night penalty in getVesselWeight.
         */
        private fun isSpeedboat(name: String): Boolean {
            return name.startsWith("Speedboat", ignoreCase = true)
        }

        /**
         * @param name name of the vessel
         * @return true, if the vessel is military vessel
         */
        private fun isWarShip(name: String): Boolean {
            // Submarine1 needs the exact-name check because its prefix differs from the WarShip
            // entries.
            return name.startsWith("WarShip", ignoreCase = true) || name == "Submarine1"
        }

        /**
         * @param name name of the vessel
         * @return true, if the vessel is not spawned by the regular schedule.
         */
        private fun isSpecialVessel(name: String): Boolean {
            // These names are skipped by spawnDueVessels and by the spawnScale sum in onAttached,
            // and spawnVessel refuses them unless addCharacters is false.
            return name == "Titanic" || name == "Iceberg"
                    || name == "YellowSubmarine" || isWarShip(name)
        }
    }

    /**
     * Scales intervals between new vessels.
     */
    private var spawnScale = 1f

    /**
     * Time points (in ms) when the next vessel or animal of the given name has to spawn.
     */
    private val nextSpawnTimes = HashMap<String, Long>()

    /**
     * Time of the last check while the landscape was not playing, or of the last rebuild.
     */
    private var lastCheckTime: Long = 0

    /**
     * Set only by the preload task's finish callback when loading succeeds, so it can stay
     * uninitialised; onDisposed and onAttached check isInitialized before using it.
     */
    lateinit var spriteTree: SpriteTree

    init {
        setPreloadTimeout(2000L)
    }

    override fun onDisposed() {
        if (this::spriteTree.isInitialized) spriteTree.release()
    }

    fun clearChildren() {
        getContainer().removeChildren()
    }

    /**
     * Debug hook. Each of the three recognised names spawns its scene immediately and returns
     * true; any other name is declined with false.
     */
    override fun matchesName(name: String): Boolean {
        if ("yellowSubmarine" == name) {
            spawnYellowSubmarine()
            return true
        }
        if ("titanic" == name) {
            spawnTitanicAndIceberg(false)
            return true
        }
        if ("q" == name) {
          spawnRandomWhale()
          return true
        }
        return false
    }

    /**
     * Places ContainerShip3 at 0.89 of the viewport width, moving in direction 1 at the given
     * depth. The viewport x is converted into the container's local coordinates, reusing the same
     * Point as the output. The vessel starts moving only when preview is true, and nextSpawnTimes
     * is left unchanged.
     */
    private fun spawnContainerShip(z: Float, preview: Boolean) {
        val info = vesselInfos["ContainerShip3"]!!
        val vessel = CargoShip(this, "ContainerShip3", info)
        vessel.direction = 1
        vessel.worldZ  = z
        val v = Point(context.model.viewportWidth() * 0.89f, 0f)
        vessel.screenX = getContainer().globalToLocal(v, v).x
        getContainer().addChild(vessel)
        if (preview) vessel.start()
    }

    /**
     * Works like spawnContainerShip, but for Yacht4 at 0.39 of the viewport width in direction 2.
     */
    private fun spawnYacht(z: Float, preview: Boolean) {
        val info = vesselInfos["Yacht4"]!!
        val vessel = Yacht(this, "Yacht4", info)
        vessel.direction = 2
        vessel.worldZ  = z
        val v = Point(context.model.viewportWidth() * 0.39f, 0f)
        vessel.screenX = getContainer().globalToLocal(v, v).x
        getContainer().addChild(vessel)
        if (preview) vessel.start()
    }

    /**
     * Adds a near yacht and a far container ship without starting them, then runs the dolphin
     * show.
     */
    fun spawnStartingVessels() {
        spawnYacht(500f, false)
        spawnContainerShip(2000f, false)
        spawnDolphinShow()
    }

    /**
     * Builds one dolphin at 0.7 of the viewport width, at depth 50 with a 1.5 jump scale, and
     * pre-runs its script before returning.
     */
    fun spawnDolphinShow() {
        val info = animalInfos["Dolphin"]!!
        val animal = OceanAnimal(this, "Dolphin", info)
        val v = Point(context.model.viewportWidth() * 0.7f, 0f)
        animal.direction = 1
        animal.worldZ = 50f
        animal.screenX = getContainer().globalToLocal(v, v).x
        animal.jumpScale = 1.5f
        getContainer().addChild(animal)

        // dolphin show
        val renderer = this.renderer
        animal.setPlaySimulation(true)
        val script = OceanAnimal.AnimalScript(animal)
        val period = 10
        val passCount = 40
        animal.runScript(script)
        water.setTime(Clock.now())
        // Steps the script and the water together: the water time starts at Clock.now(), then 40
        // steps of 10 ms move both 400 ms ahead, and the water is rendered after each step.
        for (i in 0 until passCount) {
            script.advance(period.toLong())
            water.setTime(water.getTime() + period)
            water.render(renderer, renderer.getProjectionMatrix())
        }
    }

    /**
     * Halves the dolphin's interval while the sine of the sun's elevation is in [0, 0.25), which
     * is roughly 0 to 14.5 degrees above the horizon, so dolphins appear twice as often then.
     * Every other animal keeps its interval. Example: an interval of 120 at 10 degrees gives a
     * sine of about 0.17 and a weight of 60.
     */
    private fun getAnimalWeight(name: String, info: OceanAnimal.Companion.AnimalInfo): Float {
        var w = info.interval
        val sunPos = landscapeView.landscapeContext.astro.sunMoonState.sun.elevation.toFloat()
        // degrees to radians
        val sunElevation = sin(sunPos * 0.017453292f)
        if (sunElevation >= 0f && sunElevation < 0.25f && name == "Dolphin") w *= 0.5f
        return w
    }

    /**
     * Only the "day" track re-adds the starting yacht and container ship; they are not started,
     * and the schedule is unchanged.
     */
    fun onTrackChanged(trackId: String) {
        if (trackId == "day") {
            spawnYacht(z = 500f, preview = false)
            spawnContainerShip(z = 2000f, preview = false)
        }
    }

    fun onVesselSpawned(vessel: VesselBase) {
    }

    /**
     * Spawns vessels which should already be visible and schedules the others.
     *
     * @param simulationTime time the schedule is based on.
     */
    fun spawnDueVessels(simulationTime: Long): Int {
        // Returns how many regular vessels were spawned immediately; the others get a first spawn
        // time instead.
        var spawnDebug = 0
        for ((name, vesselInfo) in vesselInfos) {
            if (isSpecialVessel(name)) continue
            val part = VesselBase.computeSpacing(landscapeView, vesselInfo)
            // With spawnScale 1, computeDelay returns the weight. Example: part 100 and weight 300
            // give a probability of 100 / 400 = 0.25 that the vessel is put on screen right away.
            val delay = computeDelay(getVesselWeight(name, vesselInfo), part)

            // probability that the vessel is already on screen
            val probability = min(part / (part + delay), 1f)
            val rnd = Random
            // r2 is drawn before the comparison and only spreads the first spawn time of a vessel
            // that is not shown; the comparison draws a separate number.
            val r2 = rnd.nextFloat()
            if (probability > 1) {
                val n = probability.roundToInt()
                for (i in 0 until n) {
                    spawnDebug++
                    spawnVessel(name, vesselInfo, VesselBase.Companion.SpawnMode.LANDSCAPE, simulationTime)
                }
            } else if (rnd.nextFloat() < probability) {
                // LANDSCAPE mode makes spawnVessel write this vessel's next spawn time itself.
                spawnDebug++
                spawnVessel(name, vesselInfo, VesselBase.Companion.SpawnMode.LANDSCAPE, simulationTime)
            } else {
                // Places the first spawn at a random point up to delay seconds ahead. Example:
                // delay 300 and r2 0.5 give simulationTime + 150000 ms.
                nextSpawnTimes[name] = simulationTime + (1000 * delay * r2).toLong()
            }
        }
        return spawnDebug
    }

    /**
     * Starts from the preset's spawnInterval, and sailing vessels pass it through
     * Yacht.adjustForWind. When the sun is below the horizon, sailing vessels and speedboats get
     * four times the interval, so they appear a quarter as often.
     */
    private fun getVesselWeight(name: String, vesselInfo: VesselBase.Companion.VesselInfo): Float {
        var vw = vesselInfo.spawnInterval
        if (isSailingVessel(name)) {
            vw = Yacht.adjustForWind(landscapeView.landscapeContext, vw)
        }
        val sunPos = landscapeView.landscapeContext.astro.sunMoonState.sun.elevation.toFloat()
        val sunElevation = sin(sunPos * 0.017453292f)
        if (sunElevation < 0 && (isSailingVessel(name) || isSpeedboat(name))) vw *= 4
        return vw
    }

    /**
     * With spawnScale 1 the delay equals weight, and a larger spawnScale shrinks it. Example: part
     * 100, weight 300 and spawnScale 2 give (100 + 300 - 200) / 2 = 100, which raises the
     * on-screen probability in spawnDueVessels from 0.25 to 0.5.
     */
    private fun computeDelay(weight: Float, part: Float): Float {
        return (part + weight - spawnScale * part) / spawnScale
    }

    /**
     * Called when the clock changes.
     */
    private fun onTimeJump(value: Any?) {
        // lastCheckTime starts at 0, so the first clock change after attaching while playing
        // always rebuilds. After that, only jumps over the threshold rebuild. While paused, each
        // change just records the current time, so a later jump is measured from that point.
        if (landscapeView.playback.isPlay()) {
            val now = Clock.now()
            val dt = now - lastCheckTime
            val activateThreshold = (10 * 60000).toLong()
            // The scene is rebuilt only after a jump of more than 10 minutes since the last paused
            // check or rebuild. Otherwise the vessels already shown stay as they are.
            if (dt > activateThreshold) {
                // Clearing the container removes every vessel and animal, including the Titanic
                // scene and the dolphin show. Only regular vessels are respawned here; animals
                // return later through their existing schedule.
                getContainer().removeChildren()
                spawnDueVessels(now)
                lastCheckTime = now
            }
        } else {
            lastCheckTime = Clock.now()
        }
    }

    /**
     * Runs once per onAttached and throws if the location has no info. The titanicTimestamp key in
     * the landscape's customJson tracks the last showing; a missing key reads as 0, which counts
     * as never shown.
     */
    private fun updateTitanicSchedule() {
        val info = context.location.info ?: throw IllegalStateException("Required value was null.")
        val landscapeInfo = landscape.landscapeInfo

        // Spawn at most once in two days.
        val customJson = landscapeInfo.customJson
        val lastSpawnMillis = JsonHelper.getLong(customJson, "titanicTimestamp", 0L)

        val timeZone = info.timeZone
        val nowMillis = TimeUtils.localMillis(timeZone)
        if (lastSpawnMillis > 0 && (nowMillis - lastSpawnMillis) < 172800000L) return

        // The new timestamp is prepared here but saved only in the two spawning branches. It is
        // saved even when the context is not active, so the two-day block then starts without the
        // scene being shown.
        val cJson = JsonHelper.toMutableMap(customJson)
        JsonHelper.putLong(cJson, "titanicTimestamp", nowMillis)
        val todayMillis = TimeUtils.dayStart(nowMillis)
        val todayUtcMidnight = TimeUtils.toUtcMidnight(todayMillis, timeZone)
        val weekday = TimeUtils.dayOfWeek(todayMillis)
        // First chance: on a day whose weekday value is 2, before that day's sunrise. sunriseTime
        // is added to the local day start to get the moment of sunrise.
        if (weekday == 2
                && nowMillis < SunRiseSet(info.earthPosition, todayUtcMidnight, timeZone, "sunRiseSet").sunriseTime() + todayMillis
        ) {
            if (context.isActive()) spawnTitanicAndIceberg(true)
            landscapeInfo.customJson = JsonObject(cJson)
            landscapeInfo.apply()
            return
        }
        // Moves (8 - weekday) % 7 whole days ahead. For example, weekday 5 gives 3 days ahead, and
        // weekday 1 gives 0, so the target is today.
        val nextSpawnMillis = todayMillis + (8 - weekday) % 7 * 86400000L
        val nextUtcMidnight = TimeUtils.toUtcMidnight(nextSpawnMillis, timeZone)
        // Second chance: when the target is today, the scene spawns once local time is more than
        // 1800000 ms past today's sunset.
        if (nowMillis > nextSpawnMillis + SunRiseSet(info.earthPosition, nextUtcMidnight, timeZone, "sunRiseSet").sunsetTime() + 1800000L) {
            if (context.isActive()) spawnTitanicAndIceberg(true)
            landscapeInfo.customJson = JsonObject(cJson)
            landscapeInfo.apply()
        }
    }

    /**
     * Picks one of the four animals uniformly. spawnAnimal may still skip it in strong wind, and
     * nothing is rescheduled here.
     */
    fun spawnRandomWhale() {
        val names = arrayOf("Dolphin", "KillerWhale", "WhaleTail", "WhaleProfile")
        val name = names[Random.nextInt(names.size)]
        val info = animalInfos[name] ?: throw IllegalStateException("Required value was null.")
        spawnAnimal(name, info)
    }

    /**
     * Spawns the iceberg and the Titanic heading towards it.
     *
     * @param movingTop if true, both are placed further away
     */
    fun spawnTitanicAndIceberg(movingTop: Boolean) {
        val icebergInfo = vesselInfos["Iceberg"] ?: throw IllegalStateException("Required value was null.")
        val titanicInfo = vesselInfos["Titanic"] ?: throw IllegalStateException("Required value was null.")

        // Both entries in vesselInfos are changed in place, so the placement chosen here stays for
        // later spawns. In both placements the iceberg sits 0.1 further in z than the Titanic,
        // with spawn distances of 300 and 600.
        if (movingTop) {
            icebergInfo.zRange = FloatRange(1800.1f, 1800.1f)
            icebergInfo.setSpawnDistance(300f)
            titanicInfo.zRange = FloatRange(1800f, 1800f)
            titanicInfo.setSpawnDistance(600f)
        } else {
            icebergInfo.zRange = FloatRange(750.1f, 750.1f)
            icebergInfo.setSpawnDistance(300f)
            titanicInfo.zRange = FloatRange(750f, 750f)
            titanicInfo.setSpawnDistance(600f)
        }
        val mode = VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT
        // addCharacters false lets these special names through spawnVessel. useSpawnDistance false
        // makes spawnVessel return before starting or scheduling, so direction and the link are
        // set up here, and start is called last.
        val iceberg = spawnVessel("Iceberg", icebergInfo, mode, context.model.clock.time, false, false) ?: throw IllegalStateException("Required value was null.")
        val titanic = spawnVessel("Titanic", titanicInfo, mode, context.model.clock.time, false, false) ?: throw IllegalStateException("Required value was null.")
        val t = titanic as Titanic
        // The iceberg takes the Titanic's opposite direction, and its spawn mode is applied again
        // after the direction has changed.
        iceberg.direction = Direction.opposite(t.direction)
        iceberg.setSpawnMode(mode)
        t.attachTo(iceberg)
        iceberg.setVisible(false)
        t.setVisible(false)
        iceberg.start()
        t.start()
    }

    fun spawnYellowSubmarine() {
        val info = vesselInfos["YellowSubmarine"]
        if (info == null) throw IllegalStateException("Required value was null.")
        // useSpawnDistance stays true, so spawnVessel starts the submarine and writes a next time
        // for YellowSubmarine, which the schedule never acts on because the name is special.
        spawnVessel("YellowSubmarine", info, VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT, context.model.clock.time, false, true)
    }

    /**
     * Spawns vessels and animals whose time has come.
     */
    fun spawnDueEntities(event: Event?) {
        // Needs onAttached to have seeded nextSpawnTimes for every name; otherwise the lookup
        // throws. Vessels reschedule themselves inside spawnVessel, while animals are rescheduled
        // here.
        if (!isPlaying) return
        val clock = context.model.clock
        for ((name, info) in vesselInfos) {
            if (clock.time >= (nextSpawnTimes[name]
                            ?: throw IllegalStateException("Required value was null."))
            ) {
                // Special vessels also pass through here. spawnVessel returns null for them with
                // the default addCharacters, so they are never scheduled by the clock.
                spawnVessel(name, info, VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT, clock.time)
            }
        }
        for ((name, info) in animalInfos) {
            if (clock.time >= (nextSpawnTimes[name]
                            ?: throw IllegalStateException("Required value was null."))
            ) {
                spawnAnimal(name, info)
                val weight = getAnimalWeight(name, info)
                // r2 lies in [0.75, 1.25). Example: weight 120 and r2 1.1 give a next spawn 132000
                // ms after the clock time. Animals skipped for wind in spawnAnimal are rescheduled
                // the same way.
                val r2 = (Random.nextFloat() - 0.5f) * 0.25f * 2f + 1f
                nextSpawnTimes[name] = clock.time + (weight * 1000f * r2).toLong()
            }
        }
    }

   /**
    * Creates the vessel class that matches the name and adds it to the container. Unless
    * useSpawnDistance is false, it also starts the vessel and writes its next spawn time. Returns
    * null only for special names when addCharacters is true.
    */
   private fun spawnVessel(
       name: String,
       info: VesselBase.Companion.VesselInfo,
       spawnMode: VesselBase.Companion.SpawnMode,
       time: Long,
       addCharacters: Boolean = true,
       useSpawnDistance: Boolean = true
   ): VesselBase? {
        if (addCharacters && isSpecialVessel(name)) return null
        Logger.debug("spawnVessel(), name=" + name)
        val v: VesselBase
        if (name == "Titanic") v = Titanic(this, name, info)
        else if (name == "YellowSubmarine") v = YellowSubmarine(this, name, info)
        else if (isSpeedboat(name)) {
            // Each speedboat gets a fresh spawn distance of 300 times a factor in [0.8, 1.2), so
            // 240 up to under 360, stored in the shared preset.
            info.setSpawnDistance(((Random.nextFloat() - 0.5f) * 0.4f + 1f) * 300f)
            v = Speedboat(this, name, info)
        } else if (isSailingVessel(name)) v = Yacht(this, name, info)
        else if (isWarShip(name)) v = WarShip(this, name, info)
        else v = CargoShip(this, name, info)
        v.setSpawnMode(spawnMode)
        getContainer().addChild(v)

        // Returning here leaves the vessel unstarted and nextSpawnTimes untouched, so the caller
        // has to start it.
        if (!useSpawnDistance) return v
        v.start()
        // halfWidth takes the place of the spacing part when computeDelay is called below.
        val length = v.halfWidth()
        // random factor in [0.75, 1.25)
        val r2 = (Random.nextFloat() - 0.5f) * 0.25f * 2f + 1f
        // In offscreen modes the vessel still has to cross the screen, so its whole length is
        // added to the delay, counted from the time argument. Example: length 100, weight 300,
        // spawnScale 1 and r2 1 give time + 400000 ms.
        if (spawnMode == VesselBase.Companion.SpawnMode.OFFSCREEN_DELAYED ||
                spawnMode == VesselBase.Companion.SpawnMode.OFFSCREEN_LANDSCAPE ||
                spawnMode == VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT) {
            val msDelay = length + computeDelay(getVesselWeight(name, info), length)
            nextSpawnTimes[name] = time + (msDelay * 1000f * r2).toLong()
        } else {
            val msDelay = computeDelay(getVesselWeight(name, info), length)
            // Other modes, such as LANDSCAPE from spawnDueVessels, place the vessel part way
            // across, so only the unfinished share length * (1 - fraction) is added, counted from
            // Clock.now(). Example: length 100, fraction 0.25, delay 300 and r2 1 give now +
            // 375000 ms.
            nextSpawnTimes[name] = Clock.now() + ((length * (1f - v.fraction()) + msDelay) * 1000f * r2).toLong()
        }
        return v
    }

    /**
     * Wind speed values above 13 drop dolphins and above 16 drop whale tails. The animal sets its
     * own position through updateScreenPosition before it is added.
     */
    private fun spawnAnimal(name: String, info: OceanAnimal.Companion.AnimalInfo) {
        val weather = context.weather
        val wind = weather.wind
        if (wind.speed.value > 13 && name == "Dolphin") return
        if (wind.speed.value > 16 && name == "WhaleTail") return
        val a = OceanAnimal(this, name, info)
        a.updateScreenPosition()
        getContainer().addChild(a)
        a.startSplashScript()

        // add dolphin
        if (name != "Dolphin") return
        val screenX = a.screenX
        val worldZ = a.worldZ
        val direction = a.direction

        // A dolphin brings two more with the same depth and direction near its screen x. Each
        // delay adds 400 to 1399 ms to the previous one, so the two follow at 400 to 1399 ms and
        // 800 to 2798 ms.
        var delay: Long = 0
        for (i in 0..1) {
            delay += Random.nextLong(1000L) + 400L
            val task: () -> Unit = task@{
                // The task runs later on the landscape's thread controller, so it checks again
                // that this part is not disposed and still has a parent. A missing parent is
                // reported together with the attached flag, and that dolphin is skipped.
                if (this@OceanLife.disposed) return@task
                if (this@OceanLife.parent == null) {
                    ErrorReporter.setCustomKey("isAttached", this@OceanLife.attached)
                    ErrorReporter.report(IllegalStateException("parent is null"))
                    return@task
                }
                val animal = OceanAnimal(this@OceanLife, name, info)
                animal.direction = direction
                animal.placeRandomly(screenX, worldZ, 0.2f)
                getContainer().addChild(animal)
                animal.startSplashScript()
            }
            landscape.threadController.schedule(task, delay)
        }
    }

    /**
     * Inserting the water at index 0 of the parent draws it beneath this part's container.
     */
    override fun onAttached() {
        // the sea, under the vessels, yachts and animals
        getContainer().parent?.addChildAt(water, 0)
        val debugFlags = DebugFlags
        // With disableOcean set or a failed sprite load, only the water is added: no schedule is
        // seeded and no listeners are registered, so nothing spawns.
        if (debugFlags.disableOcean) return
        if (!this::spriteTree.isInitialized) {
            ErrorReporter.report(IllegalStateException("spriteTree is not initialized, see the log and remove this error if spriteTree load failed"))
            return
        }
        // Every name starts at 0 so the tick handler's lookups never miss. Regular vessels and
        // animals are overwritten below, while special vessels keep 0 and spawnVessel refuses
        // them.
        for ((name, _) in vesselInfos) {
            val p = name to 0L
            nextSpawnTimes[p.first] = p.second
        }
        for ((name, _) in animalInfos) {
            val p = name to 0L
            nextSpawnTimes[p.first] = p.second
        }
        var spawnCount = 0f
        for ((name, vesselInfo) in vesselInfos) {
            if (!isSpecialVessel(name)) {
                val part = VesselBase.computeSpacing(landscapeView, vesselInfo)
                val weight = getVesselWeight(name, vesselInfo)
                spawnCount += part / (weight + part)
            }
        }
        // spawnCount adds each regular vessel's share part / (weight + part). Example: a sum of
        // 3.5 gives 0.319 / 0.5 = 0.638, which lengthens delays; smaller sums raise spawnScale.
        spawnScale = 0.319f / (spawnCount / 7f)
        val weatherTime = Clock.now()
        // spawnScale has to be set first, because computeDelay inside spawnDueVessels and
        // spawnVessel reads it.
        spawnDueVessels(weatherTime)
        updateTitanicSchedule()
        // show a yacht in the distance right away during the first launches
        val landscapeInfo = landscape.landscapeInfo
        // During the first launches, a distant yacht is added and started immediately.
        if (landscapeInfo.openCounter <= 2) {
            spawnYacht(z = 800f, preview = true)
        }
        // Each animal first appears at a random point within its weight in seconds from now.
        for ((animalName, animalInfo) in animalInfos) {
            val weight = getAnimalWeight(animalName, animalInfo)
            val r2 = Random.nextFloat()
            nextSpawnTimes[animalName] = (1000 * weight * r2).toLong() + weatherTime
        }
        val clock = context.model.clock
        // Listeners are added only after the schedule is complete.
        clock.changes.add(::onTimeJump)
        landscapeView.playback.onTick.add(::spawnDueEntities)
    }

    /**
     * The loader queues itself on the landscape when its start signal fires. The finish callback
     * stores spriteTree only on success; a failure leaves it uninitialised, which onAttached
     * reports.
     */
    override fun createPreloadTask(): Task {
        val serverUrl = AppdataServer.LANDSCAPE_ROOT_URL + "/" + "ocean"
        val localDir = "appdata/landscape/" + "ocean"

        val relativePath = AppdataServer.buildRelativePathForLandscapeResource("ocean" + "/" + "sprites")
        YoModel.appdataRepo.markFileUsage(relativePath, 604800000L)
        val spriteLoader = SpriteLoadTask(landscape, "sprites", 0, serverUrl, localDir)
        spriteLoader.setThreadCount(2)
        spriteLoader.setBatchSize(12)
        spriteLoader.onStartSignal.subscribe(object : EventListener<Any> {
            fun onStart(b: Event) {
                landscape.addTask(spriteLoader)
            }

            override fun onEvent(event: Any) {
                onStart(event as Event)
            }
        })
        spriteLoader.setOnFinishCallbackFun {
            if (spriteLoader.isSuccess) spriteTree = spriteLoader.spriteTree
        }
        return spriteLoader
    }

    /**
     * Undoes onAttached: it unsubscribes both handlers, clears every spawned vessel and animal,
     * and detaches the water. nextSpawnTimes and spawnScale are kept and rebuilt on the next
     * onAttached.
     */
    override fun onDetachShallow() {
        val clock = context.model.clock
        clock.changes.remove(::onTimeJump)
        landscapeView.playback.onTick.remove(::spawnDueEntities)
        getContainer().removeChildren()
        water.parent?.removeChild(water)
    }

    /** The view the sea life is shown in. */
    val landscapeInfo: LandscapeView3
        get() = landscapeView

    /** The water the animals jump out of. */
    val surface: WaterLayer
        get() = water

    /** The display object the sea life is placed in. */
    val rootDisplay: DisplayContainer
        get() = getContainer()
}
