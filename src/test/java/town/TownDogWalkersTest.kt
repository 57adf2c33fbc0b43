package town

import app.theme.Engineer
import dog.DogMan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.Random2
import street.creature.CreatureCrossing
import testing.LandscapeStage

/**
 * The town's dog walkers as the program sends them: the street's DogSpawner puts
 * a walker and his dog on the sidewalk; the two cross it side by side at the walker's pace (his
 * speed, world units a second), the dog keeping its gap, and they leave at the street's end.
 */
@RunWith(RobolectricTestRunner::class)
class TownDogWalkersTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() {
        Random2.generator = kotlin.random.Random.Default
        scene.close()
    }

    @Test
    fun aWalkerAndHisDogCrossTheSidewalkTogetherAndLeaveAtItsEnd() {
        // every roll 0.05: one dog walker with each release
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = (0.05 * (1L shl bitCount)).toInt()
            override fun nextDouble() = 0.05
            override fun nextFloat() = 0.05f
        }
        val street = (scene.show("com.yowindow.town") as TownLandscape).streetController()
        scene.renderer.ticker.tick(100)
        val dog = street.getContainer().children.filterIsInstance<DogMan>().single()
        val walker = street.getContainer().children.filterIsInstance<Engineer>()
            .single { it !is DogMan && it.script is CreatureCrossing }
        val sidewalk = street.findStreetAt(walker.worldZ)!!
        val gap = dog.worldX - walker.worldX
        var x = walker.worldX
        var seconds = 0
        while (!walker.isDisposed && seconds++ < 400) {
            assertTrue("at ${walker.worldX}", walker.worldX > sidewalk.minX - 50f && walker.worldX < sidewalk.maxX + 50f)
            x = walker.worldX
            scene.seconds(1)
            if (walker.isDisposed) break
            assertEquals(walker.speed, kotlin.math.abs(walker.worldX - x), 0.01f * walker.speed)
            assertEquals(gap, dog.worldX - walker.worldX, 0.5f)
        }
        assertTrue(seconds > 10)
        assertTrue("walker at ${walker.worldX}", walker.isDisposed)
        assertTrue("dog at ${dog.worldX}", dog.isDisposed)
        assertTrue("left at $x", x < sidewalk.minX + walker.speed || x > sidewalk.maxX - walker.speed)
    }
}
