package app.landscape3

import app.actor.DeferredBodyActor
import app.character.AvatarController
import app.character.DogBehavior
import app.landscape.spine.SpineBodyController
import grandpa.GrandpaCreature
import grandpa.GrandpaHorseActor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import testing.LandscapeStage
import testing.runMainLooperUntil
import yo.lib.mp.model.weather.MomentWeather

/**
 * The Experiment (com.yowindow.village2) attaches its layer of life: its Spine
 * skeletons load from the landscape's zips, and grandpa, the dog and the horse come onto it with
 * their skeletons, and the chickens; fitted to the phone's screen, they walk its ground, between the
 * horizon and the screen's bottom (its projector: paths fanning out from the vanishing point).
 * A walker whose script has ended no longer hears the stage's touches or the landscape's changes.
 */
@RunWith(RobolectricTestRunner::class)
class ExperimentLifeTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    private fun showWithWalkers(fit: Boolean): SummerLandscape {
        val v = scene.show("com.yowindow.village2") as SummerLandscape
        if (fit) {
            v.setViewSize(320, 448)
            v.refreshViews()
        }
        scene.seconds(1)
        runMainLooperUntil("grandpa, the dog and the horse loaded on the layer of life") {
            val loaded = v.life.getContainer().children.filterIsInstance<DeferredBodyActor>()
                .filter { (it.body as SpineBodyController).spineObject.isLoaded }.map { it.name }
            listOf("grandpa", "dog", "horse").all { it in loaded }
        }
        return v
    }

    @Test
    fun lifeAttachesWithItsWalkers() {
        val v = showWithWalkers(false)
        assertTrue(v.life.isAttached)
        assertTrue(v.life.getContainer().getChildByNameOrNull("chicken") is DeferredBodyActor)
    }

    @Test
    fun chickensLetGoOfTheStagesTouchesOnceTheirScriptsEnd() {
        val v = showWithWalkers(false)
        for (c in v.life.getContainer().children.filter { it.name == "chicken" }) (c as DeferredBodyActor).script?.cancel()
        val touch = RsMotionEvent(0, 0f, 0f)
        scene.stage.onMotion.dispatch(touch)
        assertFalse((touch as Event).consumed)
    }

    @Test
    fun grandpasMoodNoLongerFollowsTheWeatherOnceHisLifeEnds() {
        val v = showWithWalkers(false)
        val life = (v.life.getContainer().getChildByNameOrNull("grandpa") as DeferredBodyActor).script as DogBehavior
        life.cancel()
        life.moodTracker.reduceMood(1f)
        // fog, which would set a listening mood to 0.3..0.5
        v.context.setWeather(MomentWeather().also { it.visibility.setValue(1000f) })
        v.context.apply()
        assertEquals(0f, life.moodTracker.getMood(), 0f)
    }

    @Test
    fun walkersAreDrawnOnThePhonesScreen() {
        val v = showWithWalkers(true)
        // the horse comes onto its road
        scene.seconds(10)
        val horizon = v.requireModel().getHorizonY()
        val walkers = v.life.getContainer().children.filterIsInstance<DeferredBodyActor>()
            .filter { it.name in listOf("grandpa", "dog", "horse", "chicken") }
        assertTrue(walkers.size >= 6)
        for (a in walkers) {
            val p = a.localToGlobal(Point2(0f, 0f))
            // the bottom row within the fit's rounding (one standing on the near plane)
            assertTrue("${a.name} at ${p.x}, ${p.y}", p.y > horizon && p.y < 449f)
            if (a.name != "grandpa") assertTrue("${a.name} at ${p.x}, ${p.y}", p.x > 0f && p.x < 320f)
        }
    }

    @Test
    fun horseStepsOnInThePasture() {
        val v = showWithWalkers(true)
        scene.seconds(5)
        val horse = v.life.getContainer().getChildByNameOrNull("horse") as DeferredBodyActor
        val walks = GrandpaCreature::class.java.getDeclaredField("horseScript")
            .apply { isAccessible = true }.get(horse.script) as GrandpaHorseActor
        // its pasture step (WALK_STEP1): the step's clip carries it on, then its next command
        walks.setState2(1002)
        val x = horse.worldX
        scene.seconds(2)
        assertTrue("the horse stands in ${walks.stateName(walks.getStateId())}", horse.worldX != x)
    }

    @Test
    fun grandpaGoesOnAfterATurn() {
        val v = showWithWalkers(true)
        val grandpa = v.life.getContainer().getChildByNameOrNull("grandpa") as DeferredBodyActor
        val life = grandpa.script as DogBehavior
        life.startRest()
        val doing = life.currentScript as AvatarController
        val facing = WalkingActor::class.java.getDeclaredField("direction").apply { isAccessible = true }.getInt(doing)
        // from his stretch, a turn (TURN) to the side he does not face: the turn's clip, then his next command
        doing.setState2(1007)
        doing.setState2(1006, if (facing == 2) 0 else 1)
        assertTrue(doing.getStateId() == 1006)
        // frames, in which the skeletons' clips play on
        repeat(30) { scene.renderer.ticker.tick(100); scene.stage.updateTransform() }
        runMainLooperUntil("grandpa goes on after his turn") { doing.getStateId() != 1006 }
    }

    @Test
    fun grandpaWalksToTheWellOnHisRest() {
        val v = showWithWalkers(true)
        val grandpa = v.life.getContainer().getChildByNameOrNull("grandpa") as DeferredBodyActor
        val life = grandpa.script as DogBehavior
        life.startRest()
        val trip = life.currentScript as AvatarController
        // out of his home (point 2) he walks his well clips to the well (point 33) and takes water there
        var ticks = 0
        while (trip.getStateId() != 2000 && ticks++ < 1200) {
            scene.renderer.ticker.tick(100)
            scene.stage.updateTransform()
        }
        assertTrue("grandpa stands at ${grandpa.worldX}, ${grandpa.worldZ} in ${trip.stateName(trip.getStateId())}", trip.getStateId() == 2000)
    }
}
