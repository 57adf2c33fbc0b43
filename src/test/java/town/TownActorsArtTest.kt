package town

import app.street.actor.TrafficActor
import app.theme.Engineer
import galvira.CarriageSymbol
import landscape.symbols.HarleySymbol
import landscape.symbols.VespaSymbol
import vehicle.symbols.WelriVexSymbol
import audio.Metrics
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import testing.LandscapeStage

/**
 * The town's walkers show their people's pictures, and a tap on a vehicle's picture
 * reaches the vehicle, which plays its sound.
 */
@RunWith(RobolectricTestRunner::class)
class TownActorsArtTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    private fun pictures(o: DisplayObject): List<Bitmap2> = when {
        !o.isVisible -> emptyList()
        o is Bitmap2 -> listOf(o)
        else -> (o as? DisplayContainer)?.children?.flatMap { pictures(it) } ?: emptyList()
    }

    /** The middle of the vehicle's biggest picture, where nothing in front of it takes a tap. */
    private fun tapPoint(car: TrafficActor): Point2? {
        val body = pictures(car).maxByOrNull { it.width * it.height } ?: return null
        val at = body.localToGlobal(Point2(body.width / 2, body.height / 2))
        var hit: DisplayObject? = scene.stage.eventDispatcher.hitTest(at.x, at.y)
        while (hit != null && hit !== car) hit = hit.parent
        return at.takeIf { hit === car }
    }

    @Test
    fun aWalkerHasAPictureAndATapOnAVehiclePlaysItsSound() {
        val street = (scene.show("com.yowindow.town") as TownLandscape).streetController().getContainer()
        var car: TrafficActor? = null
        var seconds = 0
        // one that sounds when tapped: the horns of the town's own kinds, the Vespa's, the Harley's, the carriage's baby
        fun sounds(it: TrafficActor) = (it as? WelriVexSymbol)?.sounds != null || it is VespaSymbol || it is HarleySymbol || it is CarriageSymbol
        while (car == null && seconds++ < 3600) {
            scene.seconds(1)
            car = street.children.filterIsInstance<TrafficActor>().firstOrNull { it.isVisible && sounds(it) && tapPoint(it) != null }
        }
        val walker = street.children.filterIsInstance<Engineer>().first()
        assertTrue("walker ${walker.name} ${walker.height}", walker.height > 0f && pictures(walker).any { it.width > 0f && it.height > 0f })

        // a tap on the middle of the vehicle's biggest picture
        val at = checkNotNull(tapPoint(checkNotNull(car) { "no vehicle came" }))
        scene.stage.dispatchRsEvent(RsMotionEvent(0, at.x, at.y), 0L)
        scene.stage.dispatchRsEvent(RsMotionEvent(1, at.x, at.y), 0L)
        val played = Metrics::class.java.getDeclaredField("soundIds").apply { isAccessible = true }.get(scene.context.metrics) as Map<*, *>
        assertTrue("${car.javaClass.simpleName} at $at played $played", played.isNotEmpty())
    }
}
