package americana.town

import fb.MpFbDisplayObject
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SpriteTree
import app.street.actor.TrafficActor
import vehicle.symbols.WelriVexSymbol
import java.io.File
import app.gfx.Projector
import app.theme.Engineer
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.GraphicsMode
import welrivex.TownActorsLoadTask
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.HouseLandscape
import testing.TownActors
import org.junit.Assert.assertTrue
import traffic.CarStreet
import welrivex.Crosswalk
import welrivex.Lane
import welrivex.PedestrianController
import welrivex.SceneryController
import welrivex.Sidewalk
import welrivex.TrafficController
import welrivex.WelriVex

/**
 * The town's traffic on a street with one car street (two lanes) and a crosswalk at x 600: once
 * playing, its spawner puts one car on the road at once and then one more after each delay of 4 to
 * 15 s (daytime); a car stops before the crosswalk while someone is on it and drives on when he
 * has left.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TownTrafficTest {
    private val scene = HouseLandscape(Street())

    inner class Street : WelriVex("street") {
        override fun onStart() {
            pendingTask = actors
            // the street's depth 1200 drawn at its own size, as in the town
            landscapeView.setProjector(Projector().also { it.setDistance(1200f * globalScale) })
            // the view as wide as the street: 1200 * 4 / 3
            landscapeView.setViewWidth(1600)
            // the town's actors' pictures (their vehicle kinds with their parts)
            actorsSpriteTree = SpriteTree(MpTexture(scene.renderer.textureManager, 0),
                MpFbDisplayObject.fromBytes(File("src/main/assets/landscape/share/town/actors.bin").readBytes()))
            val lanes = arrayOf(Lane(1, 1215f, 1215f), Lane(2, 1185f, 1185f))
            setupRoads(arrayOf(Sidewalk(0f, 1200f, 1155f, 1165f), CarStreet(0f, 1200f, 1170f, 1230f, lanes),
                Crosswalk(600f, 600f, 30f, 30f, 1250f, 1155f)), emptyArray())
        }

        override fun createTrafficController(): TrafficController =
            TrafficController(this).also { it.setCarSpawner(TownTrafficSpawner(this)) }

        override fun createPedestrianController(): PedestrianController? = null
        override fun createSceneryController(): SceneryController? = null
    }

    private lateinit var actors: TownActorsLoadTask

    @Before
    fun setUp() {
        actors = TownActors.load(scene.renderer)
    }

    @After
    fun tearDown() = TownActors.delete()

    private val street get() = scene.house as Street
    private val lanes get() = (street.roads[1] as CarStreet).lanes
    private fun cars() = lanes.flatMap { l -> l.actors.filterIsInstance<WelriVexSymbol>() }
    /** The cars, Vespas and carriages on the road. */
    private fun vehicles() = lanes.flatMap { l -> l.actors.filterIsInstance<TrafficActor>() }
    private fun frames(ms: Int, each: () -> Unit = {}) = repeat(ms / 100) { scene.renderer.ticker.tick(100); each() }

    @Test
    fun oneCarAtOnceThenOneAfterEachDelayOf4To15Seconds() {
        scene.start()
        val seen = LinkedHashSet(vehicles())
        assertEquals(1, seen.size)
        frames(3_900) { seen.addAll(vehicles()) }
        assertEquals(1, seen.size)
        // by 15 s the first delay is over; in 30 s two to seven delays of 4 to 15 s end
        frames(11_100) { seen.addAll(vehicles()) }
        assertTrue(seen.size >= 2)
        frames(15_000) { seen.addAll(vehicles()) }
        assertTrue("${seen.size} cars", seen.size in 3..8)
    }

    @Test
    fun aCarStopsBeforeACrosswalkWhileSomeoneIsOnIt() {
        scene.start()
        // a car (the first vehicle may be a carriage, which keeps its speed)
        while (cars().isEmpty()) frames(100)
        val car = cars().first()
        // the crosswalk spans 585..615 at scale 1, 780..820 at the landscape's 4 / 3; a man stands
        // on it in the car street (depth 1200 * 4 / 3 = 1600)
        val crosswalk = street.crosswalks.single()
        assertEquals(780f, crosswalk.minX, 1e-3f)
        val man = Engineer(street.creatureContext)
        man.worldX = 800f
        man.worldZ = 1600f
        street.menController.add(man)
        // the car 30 before it (within the gap of 30 * 4 / 3 = 40) in the way it drives
        val sign = car.directionSign
        val edge = if (sign > 0) crosswalk.minX else crosswalk.maxX
        car.screenX = edge - 30f * sign
        frames(5_000)
        assertTrue((edge - car.screenX) * sign > 0f)
        assertEquals(0f, car.vx, 0f)
        // he leaves it: the car drives on over it
        street.menController.remove(man)
        frames(10_000)
        assertTrue((edge - car.screenX) * sign < 0f)
    }
}
