package town

import actors.WalkScript
import americana.town.TownTrafficSpawner
import app.gfx.Projector
import app.theme.CreatureSpawner
import app.theme.DoorScript
import app.theme.Engineer
import app.thunder.TimeDelta
import landscape.LandscapeView
import landscape.LandscapeView3
import landscape.VectorPoint
import random.Random2
import rs.lib.mp.task.Task
import scene.secondline.SecondLineScene
import town.landscape.FirstLineTown
import traffic.CarStreet
import welrivex.CatSpawner
import welrivex.Crosswalk
import welrivex.DogSpawner
import welrivex.DoorVisitor
import welrivex.GhostsController
import welrivex.Lane
import welrivex.NetworkStatus
import welrivex.PreloadTask
import welrivex.SceneryController
import welrivex.Sidewalk
import welrivex.StreetLocation
import welrivex.TrafficController
import welrivex.WelriVex

/**
 * The town: the second line of houses far back, the first line of houses (with their doors and
 * gates) and, in front of it, the street with its men, its cats, its dog walkers, its ghosts on
 * Halloween and its traffic ([streetController]).
 * Depths on the street are screen rows at landscape scale 1.
 */
class TownLandscape : LandscapeView() {
    lateinit var secondLine: SecondLineScene
        private set
    lateinit var firstLine: FirstLineTown
        private set
    private lateinit var street: TownStreet

    /** The street: its roads, the men walking them and the cars. */
    fun streetController(): TownStreet = street

    override fun doInit() {
        val view = LandscapeView3(this)
        setModel(view)
        val projector = Projector()
        projector.setDistance(STREET_Z * view.globalScale)
        // the ground below the horizon in rows: a depth is drawn on its own row
        projector.setHorizonY(view.groundLevel())
        view.setProjector(projector)
        secondLine = SecondLineScene()
        view.rootPart.addChild2(secondLine)
        firstLine = FirstLineTown()
        view.rootPart.addChild2(firstLine)
        street = TownStreet()
        view.rootPart.addChild2(street)
    }

    /**
     * The street in front of the first line: a sidewalk along the houses' doors, the car street
     * and a sidewalk on its near side, joined by a crosswalk, all above the landscape's bottom edge
     * (1200). Men come out of the doors and walk off along the sidewalk to one of its ends, where
     * they leave; the cars come by the town's traffic rules.
     */
    inner class TownStreet : WelriVex("street") {
        private var preload: PreloadTask? = null
        /** Along the doors, across the landscape's width (1786), so the men leave it beyond the screen's edges. */
        private val sidewalk = Sidewalk(0f, 1786f, 1155f, 1165f)
        /** Where the ghosts show on Halloween: along the sidewalks and over the street (a y is a height above it). */
        private val ghostPoints = arrayOf(VectorPoint(150f, Float.NaN, 1160f), VectorPoint(420f, Float.NaN, 1195f),
            VectorPoint(640f, 40f, 1160f), VectorPoint(880f, Float.NaN, 1195f), VectorPoint(1080f, Float.NaN, 1160f),
            VectorPoint(300f, 60f, 1178f))
        private var cats: CatSpawner? = null
        private var dogs: DogSpawner? = null
        private var ghosts: GhostsController? = null

        /** Makes the street's men (CreatureSpawner.create by kind). */
        fun manFactory(): CreatureSpawner = menController.manFactory

        override fun createPreloadTask(): Task = PreloadTask(renderer).also { preload = it }

        override fun onStart() {
            pendingTask = checkNotNull(preload).loadTask
            scale = globalScale
            val lanes = arrayOf(Lane(1, 1184f, 1184f), Lane(2, 1172f, 1172f))
            val roads = arrayOf(
                sidewalk,
                CarStreet(0f, 1786f, 1168f, 1188f, lanes),
                // the near sidewalk spans the width too: its cats come and go beyond the screen's edges
                Sidewalk(0f, 1786f, 1191f, 1198f),
                Crosswalk(600f, 600f, 30f, 30f, 1198f, 1155f)
            )
            setupRoads(roads, emptyArray())
            val f = firstLine
            val houses = listOf(f.houseA.door, f.houseB.door, f.houseC.door, f.cafeHouse.door, f.houseE.door,
                f.smallHouse.door, f.wideHouse.door, f.houseSeven.door, f.houseEight.door)
            for ((i, door) in houses.withIndex()) {
                val location = DoorVisitor(this, door, "first_line_house_$i.door")
                location.spawnHandler = object : DoorVisitor.SpawnHandler {
                    override fun onSpawn(location: DoorVisitor, man: Engineer) {
                        // He comes out of the house: his door script steps him onto the street, then he walks off.
                        removeActor(man)
                        location.door.addMan(man)
                        val script = DoorScript(man, location)
                        script.pendingDirection = 4
                        script.targetZ = sidewalk.centerZ
                        script.onFinishCallback = { if (it.isSuccess()) walkOff(man) }
                        man.runScript(script)
                    }
                }
                addSpawnPoint(location)
                addStreetLocation(location)
            }
        }

        /**
         * [man] walks along the sidewalk to its end on the side the pedestrians' turn chances pick
         * and on past it by his width, where he leaves the street.
         */
        private fun walkOff(man: Engineer) {
            man.toDisposeOnExit = true
            val left = pedestrianController?.chances?.let { it[NetworkStatus.LEFT_CHANCE] / (it[NetworkStatus.LEFT_CHANCE] + it[NetworkStatus.RIGHT_CHANCE]) } ?: 0.5f
            val side = if (Random2.nextFloat() < left) StreetLocation.MIN_X else StreetLocation.MAX_X
            val end = menController.createLocation(sidewalk, side)
            end.anchor = -1
            end.posX += if (side == StreetLocation.MIN_X) -man.width else man.width
            val walk = WalkScript(man, listOf(end))
            walk.onFinishCallback = { if (it.isSuccess()) man.exited() }
            man.runScript(walk)
        }

        override fun onAttached() {
            preload?.let { actorsSpriteTree = it.spriteTree }
            preload = null
            super.onAttached()
            // the street's cats and dog walkers (the town's actors load their armatures), its ghosts on Halloween
            if (pendingTask != null) {
                cats = CatSpawner(this).also { it.start() }
                dogs = DogSpawner(this).also { it.start() }
                updateGhosts()
            }
        }

        override fun onUpdate(delta: TimeDelta) {
            super.onUpdate(delta)
            if (cats != null && (delta.dayChanged || delta.dateChanged)) updateGhosts()
        }

        /** The ghosts come out on Halloween (the notable date 1) and go at its end. */
        private fun updateGhosts() {
            val halloween = environment.calendar.isNotableDate(1)
            if (halloween == (ghosts != null)) return
            if (halloween) {
                ghosts = GhostsController(this).also { it.vectorPoints = ghostPoints; it.start() }
            } else {
                ghosts?.dispose()
                ghosts = null
            }
        }

        override fun onDetachShallow() {
            cats?.dispose()
            cats = null
            dogs?.dispose()
            dogs = null
            ghosts?.dispose()
            ghosts = null
            super.onDetachShallow()
        }

        override fun createTrafficController(): TrafficController =
            TrafficController(this).also { it.setCarSpawner(TownTrafficSpawner(this)) }

        override fun createSceneryController(): SceneryController = SceneryController(this)
    }

    companion object {
        /** The depth drawn at its own size: the middle of the car street. */
        private const val STREET_Z = 1178f
    }
}
