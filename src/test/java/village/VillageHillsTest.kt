package village

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import start.ProgramStart
import testing.AppStart
import testing.named
import testing.showTime
import testing.whiteUnder
import yo.host.YoWindowApplication

/**
 * The village, the program's first landscape, shows its far hills behind hill1 and hill3,
 * snow-white by day and dark at night as the time goes; at night its hill houses' windows glow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class VillageHillsTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun itsFarHillsFollowTheTimeAndItsWindowsGlowAtNight() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get()).also { AppStart.host.run(0.5) }
        val hills = named(main.win.glView.getHudView().getCurrentLandscape(), "hills") as DisplayContainer
        val far = listOf("hill2", "hill4", "hill5", "hill6", "hill7", "hill8").map { hills.getChildByName(it) as DisplayContainer }
        main.showTime(12, 0)
        val day = far.map { whiteUnder(it) }
        main.showTime(22, 30)
        for ((i, hill) in far.withIndex()) {
            assertTrue(hill.name, hill.children.isNotEmpty())
            // snow by day (hazy with its distance), darker at night
            assertTrue("${hill.name} ${day[i].toList()}", day[i][1] > 0.6f)
            assertTrue("${hill.name} ${whiteUnder(hill).toList()}", whiteUnder(hill)[1] < day[i][1] * 0.8f)
        }
        val house = named(hills.getChildByName("hill3"), "house3") as DisplayContainer
        val wall = whiteUnder(house.getChildByName("body"))
        for (w in listOf("w1", "w2", "w3", "w4")) assertTrue(w, whiteUnder(house.getChildByName(w))[1] > 2 * wall[1])
    }
}
