package town.area

import app.americana.scene.AmericanaLandscape
import app.theme.DoorScript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.Random2
import testing.LandscapeStage

/**
 * The Americana's two yards as the program builds them: each yard's gate, its
 * house's door and its bench are on the street; a man who comes in at a gate sits on its bench and
 * then goes in at its house's door (or, while another man takes the door, back out along the street).
 */
@RunWith(RobolectricTestRunner::class)
class AmericanaYardsTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() {
        Random2.generator = kotlin.random.Random.Default
        scene.close()
    }

    @Test
    fun aManComingInAtAYardsGateSitsOnItsBenchThenGoesInAtItsDoor() {
        // every roll 0: he takes the bench, and from it the door
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = 0.0
        }
        val street = (scene.show("com.yowindow.americana") as AmericanaLandscape).welriVex
        scene.renderer.ticker.tick(100)
        for (id in listOf("area2", "area3")) {
            val gate = street.getLocationById(id) as welrivex.VisitorActor
            val door = street.getLocationById("$id.house.door") as welrivex.DoorVisitor
            assertTrue(gate in street.spawnPoints)
            assertTrue(door in street.entrances)
            // the gate is on the front line's sidewalk, at its house's door
            assertEquals(street.streets[1].maxZ, gate.posZ, 1e-3f)
            assertEquals(door.door.position.x, gate.posX, 1e-3f)
        }
        val benches = street.benches.map { it.name }
        assertTrue(benches.containsAll(listOf("bench1", "loungePlace")))

        val gate = street.getLocationById("area3")!! as welrivex.VisitorActor
        val bench = street.benches.first { it.name == "loungePlace" }
        var seconds = 0
        // as the street's pedestrians do, he comes in when the gate is not taken
        while (gate.finished && seconds++ < 120) scene.seconds(1)
        val man = street.menController.manFactory.spawnRandom().also { it.reset() }
        street.addActor(man)
        gate.onSpawn(man)
        assertEquals(gate.posX, man.worldX, 1e-3f)
        while (!man.isSeated && seconds++ < 240) scene.seconds(1)
        assertTrue("not seated at ${man.worldX}, ${man.worldZ}", man.isSeated)
        assertTrue(bench.seats.any { it.man === man })
        assertEquals(bench.z, man.worldZ, 1e-3f)

        // then he goes in at the door, or (while another man takes it) back out along the street
        var wentIn = false
        while (!man.isDisposed && seconds++ < 600) {
            scene.seconds(1)
            wentIn = wentIn || (man.script as? DoorScript)?.house === (street.getLocationById("area3.house.door") as welrivex.DoorVisitor).door
        }
        assertTrue("still at ${man.worldX}, ${man.worldZ}", man.isDisposed)
        assertFalse(man.isSeated)
        assertTrue("left at ${man.worldX}", wentIn || man.worldX <= street.streets[1].minX || man.worldX >= street.streets[1].maxX)
    }
}
