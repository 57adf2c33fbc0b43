package landscape

import app.americana.scene.AmericanaLandscape
import app.landscape3.SummerLandscape
import app.sky2.SkyLandscape
import app.thunder.ColorTransformHelper
import app.actors.AnimalActor
import app.theme.Engineer
import app.landscape.effects.SnowFigure
import core.DebugFlags
import particles.PuffSmoke
import people.IntPair
import cat.CatMan
import dog.DogMan
import galvira.CarriageSymbol
import landscape.symbols.VespaSymbol
import random.Random2
import seasonal.SeasonalTree
import vehicle.symbols.FordBunnySymbol
import vehicle.symbols.TaxiSymbol
import ocean.OceanAnimal
import ocean.OceanLandscape
import ocean.OceanLife
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import server.LocalServer
import ships.Yacht
import street.StationLandscape
import testing.LandscapeStage
import testing.runUntilFinished
import town.TownLandscape
import village.VillageLandscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Each built-in landscape id loaded as the program loads it (its context's registry, the info of
 * NativeLandscapeInfos), its part tree up, ticked and disposed; ids with no class show the village.
 * The ocean's sprites come from the app data server's stand-in (server.LocalServer).
 */
@RunWith(RobolectricTestRunner::class)
class BuiltInLandscapesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scene = LandscapeStage()
    private val renderer = scene.renderer
    private val context = scene.context

    @After
    fun tearDown() = scene.close()

    /** Loads [id], shows, plays and ticks it, checks it with [check], then disposes it. */
    private fun show(id: String, expectedId: String = id, check: (LandscapeView) -> Unit = {}): LandscapeView {
        val task = LandscapeClassLoadTask(context, id)
        task.start()
        runUntilFinished(task)
        assertTrue("$id: ${task.error}", task.isSuccess)
        assertEquals(expectedId, task.landscapeId)
        val landscape = task.landscape
        assertEquals(expectedId, landscape.getId())
        renderer.stage.addChild(landscape)
        landscape.attachListeners()
        landscape.setPlay(true)
        context.setPlay(true)
        context.apply()
        assertTrue(id, landscape.requireModel().attached)
        repeat(10) { renderer.ticker.tick(100) }
        check(landscape)
        // as the landscape view replaces it: detached while on stage, then removed and disposed
        landscape.detachListeners()
        renderer.stage.removeChild(landscape)
        landscape.dispose()
        assertTrue(landscape.isDisposed)
        return landscape
    }

    @Test
    fun villageShowsItsHillsInItsArt() {
        show("com.yowindow.village") { v ->
            assertTrue(v is VillageLandscape)
            // the parts took their pictures from the art: one sky, holding the hills
            val root = v.requireModel().rootPart.getContainer()
            assertEquals(1, root.children.count { it.name == "sky" })
            val hill1 = root.getChildByNameOrNull("sky")
                .let { (it as DisplayContainer).getChildByNameOrNull("hills") as DisplayContainer }
                .getChildByNameOrNull("hill1") as DisplayContainer
            assertTrue(hill1.getChildByNameOrNull("body") is rs.lib.mp.pixi.Sprite)
            // a house holds its windows beside its picture
            val house1 = hill1.getChildByNameOrNull("house1") as DisplayContainer
            assertTrue(house1.getChildByNameOrNull("body") is rs.lib.mp.pixi.Sprite)
            assertTrue(house1.getChildByNameOrNull("w1") is DisplayContainer)
        }
    }

    @Test
    fun village2() = assertTrue(show("com.yowindow.village2") is SummerLandscape)

    @Test
    fun stationKeepsItsTrial() {
        assertEquals(7, LandscapeInfoCollection.get("com.yowindow.station").trialDaysCounter)
        assertTrue(show("com.yowindow.station") is StationLandscape)
    }

    @Test
    fun townsManComesOutOfADoorOntoTheStreet() {
        show("com.yowindow.town") { v ->
            // the street's first man, spawned at a house door, has stepped out onto it
            val street = (v as TownLandscape).streetController()
            assertTrue(street.menController.men.isNotEmpty())
            assertTrue(street.menController.men.all { it.parent === street.getContainer() })
        }
    }

    @Test
    fun townsStreetHasItsCatsAndItsVehicles() {
        // a roll of 0.02 brings two cats at once
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = 0.02
        }
        val seen = HashSet<Class<*>>()
        try {
            show("com.yowindow.town") { v ->
                val street = (v as TownLandscape).streetController()
                assertEquals(2, street.getContainer().children.count { it is CatMan })
                // half an hour of traffic: about 200 cars, a tenth of a 1.5 share of them the town's vehicle kinds
                // (and on, up to a day, until one of them, a Vespa and a carriage have come by too)
                fun allCame() = VespaSymbol::class.java in seen && CarriageSymbol::class.java in seen &&
                    seen.any { it.`package`?.name == "vehicle.symbols" && it != TaxiSymbol::class.java }
                var ticks = 0
                while (ticks++ < 18_000 || !allCame() && ticks < 864_000) {
                    renderer.ticker.tick(100)
                    street.getContainer().children.forEach { seen.add(it.javaClass) }
                }
            }
        } finally {
            Random2.generator = kotlin.random.Random.Default
        }
        assertTrue(seen.toString(), seen.any { it.`package`?.name == "vehicle.symbols" && it != TaxiSymbol::class.java })
        assertTrue(seen.toString(), VespaSymbol::class.java in seen && CarriageSymbol::class.java in seen)
        // and dog walkers: a roll of 0.02 brings one at each turn of the dogs' spawner
        assertTrue(seen.toString(), DogMan::class.java in seen)
    }

    /** The town's chimneys smoke with puffs of the stage's atlas. */
    @Test
    fun townsChimneysSmokeWithPuffPictures() {
        DebugFlags.forceSmoke = true
        try {
            show("com.yowindow.town") { v ->
                val puffs = all(v.requireModel().getContainer()).filterIsInstance<PuffSmoke>().flatMap { it.children }
                assertTrue(puffs.isNotEmpty() && puffs.all { (it as Bitmap2).region != null })
            }
        } finally {
            DebugFlags.forceSmoke = false
        }
    }

    /** The town's balcony man, out within ten minutes, walks to the rail, stands and goes back in. */
    @Test
    fun townsBalconyManComesOutAndGoesBackIn() {
        show("com.yowindow.town") { v ->
            // attached again while it plays, as the landscape view attaches a playing landscape
            v.detachListeners()
            v.attachListeners()
            var man: Engineer? = null
            for (i in 0 until 7_200) {
                renderer.ticker.tick(100)
                man = man ?: all(v.requireModel().getContainer()).filterIsInstance<Engineer>().firstOrNull { it.script is IntPair }
                if (man?.isDisposed == true) break
            }
            assertTrue(man?.isDisposed == true)
        }
    }

    private fun all(o: DisplayObject): List<DisplayObject> = listOf(o) + ((o as? DisplayContainer)?.children?.flatMap { all(it) } ?: emptyList())

    /** The egg hunt's bunny car: while the hunt is on, the town's traffic brings it with eggs 8 to 10 on board. */
    @Test
    fun townTrafficBringsTheBunnyCarWithItsEggsWhileTheHuntIsOn() {
        // the hunt's invitation accepted; rolls of 0.02 bring the bunny car
        YoModel.pelsaLix.isEnabled = true
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = 0.02
        }
        try {
            show("com.yowindow.town") { v ->
                val street = (v as TownLandscape).streetController().getContainer()
                var bunny: FordBunnySymbol? = null
                for (i in 0 until 600) {
                    renderer.ticker.tick(100)
                    bunny = street.children.filterIsInstance<FordBunnySymbol>().firstOrNull() ?: continue
                    break
                }
                val body = checkNotNull(bunny) { "no bunny car in the town" }.container.getChildByName("body") as DisplayContainer
                assertTrue((1..3).all { body.getChildByName("egg$it").isVisible })
            }
        } finally {
            Random2.generator = kotlin.random.Random.Default
            YoModel.pelsaLix.isEnabled = false
        }
    }

    @Test
    fun townsGhostsShowOnHalloween() {
        HttpClientProvider.downloadDir = folder.root.path
        val server = LocalServer().start().also { it.install() }
        try {
            // the place's info from the location server, with its notable dates; the time chosen: noon on Halloween
            val load = LocationInfoDownloadTask(ServerLocationInfoRequest("gn:2643743"))
            load.start()
            runUntilFinished(load)
            context.model.location = Location(LocationManager(), "test").also { it.select("gn:2643743") }
            context.moment.setLocalTime(java.time.LocalDateTime.of(2026, 10, 31, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli())
            show("com.yowindow.town") { v ->
                // death and a ghost over the street
                val street = (v as TownLandscape).streetController()
                assertTrue(street.getContainer().children.count { it is AnimalActor } >= 2)
                // death and four ghosts take five of the six points, so one at a height at least
                repeat(80) { renderer.ticker.tick(100) }
                val ghosts = street.getContainer().children.filterIsInstance<AnimalActor>()
                assertTrue("$ghosts", ghosts.size >= 5)
                // each drawn above its street row (a ghost bobs about its point by some 10 px)
                for (g in ghosts) assertTrue("${g.name} at ${g.y}, its row ${g.worldZ}", g.y < g.worldZ + 20f)
            }
            // the day after, none
            context.moment.setLocalTime(java.time.LocalDateTime.of(2026, 11, 1, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli())
            show("com.yowindow.town") { v ->
                assertTrue((v as TownLandscape).streetController().getContainer().children.none { it is AnimalActor })
            }
        } finally {
            server.stop()
            HttpClientProvider.localRootDomain = null
            LocationInfoCollection.clear()
        }
    }

    @Test
    fun americanaShowsItsHousesWithTheirDoors() {
        show("com.yowindow.americana") { v ->
            // the back line's church took its picture, with its day door, from the art
            val church = (v as AmericanaLandscape).houseLine2.church.requireSprite() as DisplayContainer
            assertTrue(church.getChildByNameOrNull("door_day", true) is DisplayContainer)
            // its doors open and close with a sound of the assets
            assertEquals("door_open-01" to "door_close-01", v.houseLine2.church.door().let { it.openSoundName to it.closeSoundName })
        }
    }

    @Test
    fun americanasNewYearTreeAndSnowmanStandOnItsStreetInWinterOnly() {
        fun figures(v: LandscapeView): List<LandscapePart> {
            fun parts(p: LandscapePart): List<LandscapePart> = listOf(p) + p.children.flatMap(::parts)
            return parts(v.requireModel().rootPart).filter { it is SeasonalTree || it is SnowFigure }
        }
        // New Year's Eve in London, the moment the landscape follows: both stand on the street, each with its picture from the art
        scene.serveLondon(folder.root.path)
        context.momentModel.setEnabled(true)
        context.moment.setLocalTime(java.time.LocalDateTime.of(2026, 12, 31, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli())
        show("com.yowindow.americana") { v ->
            val shown = figures(v).map { it.requireSprite() as DisplayContainer }
            assertEquals(2, shown.size)
            assertTrue(shown.all { it.isVisible && it.parent?.name == "welriVex" && it.children.isNotEmpty() })
        }
        // in July, neither
        context.moment.setLocalTime(java.time.LocalDateTime.of(2026, 7, 1, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli())
        show("com.yowindow.americana") { v -> assertTrue(figures(v).none { it.requireSprite().isVisible }) }
    }

    @Test
    fun oceanKeepsItsTrialAndSailsTheAppDataServersVessels() {
        assertEquals(7, LandscapeInfoCollection.get("com.yowindow.ocean").trialDaysCounter)
        // the program's context is at a place (the ocean plans its Titanic by its time and sunrise)
        scene.serveLondon(folder.root.path)
        show("com.yowindow.ocean") { v ->
            assertTrue(v is OceanLandscape)
            // the first launches show a yacht in the distance, drawn from the server's sprites
            val life = v.requireModel().rootPart.children.first { it is OceanLife } as OceanLife
            assertTrue(life.rootDisplay.children.any { it is Yacht })
            // a sea animal spawns (made, placed, jumping) and the renderer goes on
            life.spawnRandomWhale()
            assertTrue(life.rootDisplay.children.any { it is OceanAnimal })
            repeat(10) { renderer.ticker.tick(100) }
        }
    }

    @Test
    fun sky() = assertTrue(show("com.yowindow.sky") is SkyLandscape)

    @Test
    fun idsWithNoClassAndUnknownIdsShowTheVillage() {
        for (id in listOf("com.yowindow.valley", "com.yowindow.seaside", "com.yowindow.airport",
                "com.yowindow.oriental", "test.nowhere")) {
            assertTrue(id, show(id, "com.yowindow.village") is VillageLandscape)
        }
    }

    @Test
    fun everyContextStartsWithTheBuiltInLandscapes() {
        val other = ColorTransformHelper(renderer)
        assertSame(VillageLandscape::class.java, other.landscapeRegistry.findFactory("com.yowindow.village")!!()::class.java)
    }
}
