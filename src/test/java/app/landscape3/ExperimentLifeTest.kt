package app.landscape3

import app.actor.DeferredBodyActor
import app.landscape.spine.SpineBodyController
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LandscapeStage
import testing.runMainLooperUntil

/**
 * The Experiment (com.yowindow.village2) attaches its layer of life (issue 62): its Spine
 * skeletons load from the landscape's zips, and grandpa, the dog and the horse come onto it with
 * their skeletons, and the chickens.
 */
@RunWith(RobolectricTestRunner::class)
class ExperimentLifeTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun lifeAttachesWithItsWalkers() {
        val v = scene.show("com.yowindow.village2") as SummerLandscape
        scene.seconds(1)
        runMainLooperUntil("grandpa, the dog and the horse loaded on the layer of life") {
            val loaded = v.life.getContainer().children.filterIsInstance<DeferredBodyActor>()
                .filter { (it.body as SpineBodyController).spineObject.isLoaded }.map { it.name }
            listOf("grandpa", "dog", "horse").all { it in loaded }
        }
        assertTrue(v.life.isAttached)
        assertTrue(v.life.getContainer().getChildByNameOrNull("chicken") is DeferredBodyActor)
    }
}
