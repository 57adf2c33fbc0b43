package street

import app.theme.Engineer
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import testing.LandscapeStage

/**
 * The station as the program shows it: each train's driver stands in his locomotive
 * (his feet within its pictures), the diesel's and, once it has left, the steam locomotive's, whose engine turns its rod;
 * its smoke and steam puffs are tinted from the moment they come on stage.
 */
@RunWith(RobolectricTestRunner::class)
class StationDriversTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    /** The locomotive container [name] under [o] that holds a driver. */
    private fun find(o: DisplayObject, name: String): DisplayContainer? =
        if (o is DisplayContainer && o.name == name && o.children.any { it is Engineer }) o
        else (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { find(it, name) }

    private fun named(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { named(it, name) }

    private fun pictures(o: DisplayObject): List<Bitmap2> = when {
        o is Engineer || o.name == "head_light" -> emptyList()
        o is Bitmap2 -> listOf(o)
        else -> (o as? DisplayContainer)?.children?.flatMap { pictures(it) } ?: emptyList()
    }

    private fun assertDriverIn(loco: DisplayContainer) {
        val foot = loco.children.filterIsInstance<Engineer>().single().localToGlobal(Point2(0f, 0f))
        val inside = pictures(loco).any {
            val a = it.localToGlobal(Point2(0f, 0f))
            val b = it.localToGlobal(Point2(it.width, it.height))
            foot.x in minOf(a.x, b.x)..maxOf(a.x, b.x) && foot.y in minOf(a.y, b.y)..maxOf(a.y, b.y)
        }
        assertTrue("${loco.name}'s driver at $foot", inside)
    }

    @Test
    fun eachDriverStandsInHisLocomotive() {
        val v = scene.show("com.yowindow.station")
        scene.seconds(1)
        assertDriverIn(checkNotNull(find(v, "locomotive")))
        var steam: DisplayContainer? = null
        var seconds = 0
        while (steam == null && seconds++ < 400) {
            scene.seconds(1)
            steam = find(v, "steam_locomotive")
        }
        assertDriverIn(checkNotNull(steam) { "no cargo train came" })
        for (puffs in listOf("smokePuffContainer", "steamPuffContainer")) {
            assertNotNull(puffs, checkNotNull(named(v, puffs)).getColorTransform())
        }
        // its engine's rod turns with the wheels as the engine's "default" track plays
        val engine = steam.children.filterIsInstance<DisplayContainer>().single { it.name == "Engine" }
        val rod = engine.getChildByName("rod")
        fun rodAt() = rod.localToGlobal(Point2(0f, 0f)).let { p -> steam.localToGlobal(Point2(0f, 0f)).let { Point2(p.x - it.x, p.y - it.y) } }
        val before = rodAt()
        scene.seconds(1)
        assertTrue("rod at $before, then ${rodAt()}", Math.abs(rodAt().x - before.x) + Math.abs(rodAt().y - before.y) > 1f)
    }
}
