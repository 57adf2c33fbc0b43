package town

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import app.main.MainFragment
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import start.ProgramStart
import testing.AppStart
import testing.named
import testing.showTime
import testing.whiteUnder
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import kotlin.math.abs

/**
 * The town, previewed from the organizer: by day its houses' windows take their house's
 * light; at 22:30 a lit room's windows and doorway glow brighter than the house, and so do the second line's
 * and the shop's, open until 23:00 to 01:00; in winter each yard gate carries its snow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class TownWindowsTest {
    @After
    fun tearDown() = AppStart.reset()

    private fun townAtNoon(): Pair<MainFragment, DisplayObject> {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get()).also { AppStart.host.run(0.5) }
        main.showTime(12, 0)
        MainMenu.previewLandscape(main, "Town")
        runMainLooperUntil("the town") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("name=first_line_house_0") }
        AppStart.host.run(1.0)
        return main to main.win.glView.getHudView().getCurrentLandscape()
    }

    @Test
    fun atNightALitRoomsWindowsGlowBrighterThanTheirHouse() {
        val (main, town) = townAtNoon()
        // the shop house's w1 and the second line's first house's w1: rooms lit all night
        val houses = listOf("first_line_house_0", "second_line_house_0").map { named(town, it) as DisplayContainer }
        for (house in houses) assertArrayEquals(house.name, whiteUnder(house.getChildByName("body")), whiteUnder(house.getChildByName("w1")), 1e-4f)
        main.showTime(22, 30)
        for (house in houses) {
            val wall = whiteUnder(house.getChildByName("body"))
            val window = whiteUnder(house.getChildByName("w1"))
            assertTrue("${house.name} ${window.toList()} ${wall.toList()}", (0 until 3).all { window[it] > 2 * wall[it] })
        }
        // the first house's lit doorway glows too, as its house retints later in the evening
        val doorway = { named(houses[0], "door_back_night")!! }
        for (minute in listOf(30, 45)) {
            main.showTime(22, minute)
            val wall = whiteUnder(houses[0].getChildByName("body"))
            assertTrue("${whiteUnder(doorway()).toList()} ${wall.toList()}", doorway().isVisible && (0 until 3).all { whiteUnder(doorway())[it] > 2 * wall[it] })
        }
        // the shop (w9 to w11) is open from before 11:00 until 23:00 to 01:00
        val shop = named(town, "first_line_house_4") as DisplayContainer
        val shopWindow = whiteUnder(shop.getChildByName("w9"))
        assertTrue(shopWindow.toList().toString(), (0 until 3).all { shopWindow[it] > 2 * whiteUnder(shop.getChildByName("body"))[it] })
    }

    @Test
    fun inWinterEachYardGateCarriesItsSnow() {
        val (main, town) = townAtNoon()
        main.showTime(22, 30)
        val house = whiteUnder((named(town, "first_line_house_0") as DisplayContainer).getChildByName("body"))
        for (name in listOf("gate1", "gate2", "gate3")) {
            val gate = named(town, name) as DisplayContainer
            val snow = gate.getChildByName("snow")
            val body = whiteUnder(gate.getChildByName("body"))
            // the gate as dark as the houses on its line (but their haze), its snow whiter
            assertTrue(name, snow.visible && (0 until 3).all { abs(body[it] - house[it]) < 0.05f && whiteUnder(snow)[it] > body[it] })
        }
    }
}
