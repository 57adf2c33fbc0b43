package sky.balloon

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import landscape.LandscapePart
import rs.lib.mp.pixi.Point2
import sky.BalloonLayer
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/**
 * The wind blows from its side: the servers' replacement gives Oxford a wind from the west and the
 * tropical Tokyo North (-27.63, -177.21) one from the east, so the landscape's wind blows to the
 * left in the one and to the right in the other, and a balloon comes in beyond the screen's right
 * edge in Oxford and beyond its left edge in Tokyo North, to cross the whole screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WindSideTest {
    @After
    fun tearDown() = AppStart.reset()

    /**
     * Opens the place [id] with americana and sends a balloon from the edge: on the screen its x,
     * the balloon area's left and right edges and the screen's width; and the wind.
     */
    private fun balloonAt(id: String): List<Float> {
        val main = AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", id)).setup().get())
        fun landscape() = main.win.glView.getHudView().getCurrentLandscape()
        runMainLooperUntil("$id's weather") { AppStart.host.run(0.2); main.win.getModel().getLocation().getInfo()?.id == id && !landscape().context.getWeather().wind.direction.value.isNaN() }
        main.win.selectLandscape("com.yowindow.americana", true)
        runMainLooperUntil("americana") { AppStart.host.run(0.2); landscape().getId() == "com.yowindow.americana" && !main.win.isBusy() }
        fun parts(p: LandscapePart): List<LandscapePart> = listOf(p) + p.children.flatMap(::parts)
        val spawner = parts(landscape().views).filterIsInstance<BalloonSpawner>().first { it.parent is BalloonLayer }
        spawner.spawnBalloon(true)
        val balloon = spawner.getContainer().children.filterIsInstance<Balloon>().last()
        val area = spawner.getBalloonArea()
        val left = spawner.getContainer().localToGlobal(Point2(area.x, area.y)).x
        val right = spawner.getContainer().localToGlobal(Point2(area.x + area.width, area.y)).x
        val result = listOf(balloon.localToGlobal(Point2(0f, 0f)).x, left, right, landscape().getViewWidth().toFloat(), landscape().context.windSpeed)
        AppStart.closeAll()
        return result
    }

    @Test
    fun windsFromOppositeSidesSendBalloonsAcrossTheScreenFromOppositeEdges() {
        val (oxfordX, left, right, width, oxfordWind) = balloonAt("gn:2640729")
        assertTrue("Oxford's wind from the west blows to the left: $oxfordWind", oxfordWind < 0f)
        assertTrue("it enters beyond the screen's right edge: $oxfordX of $width", oxfordX > width)
        assertTrue("it leaves beyond the screen's left edge, and would beyond its right: area $left..$right", left < 1f && right > width - 1f)
        val (tokyoX, _, _, _, tokyoWind) = balloonAt("gn:3630737")
        assertTrue("Tokyo North's wind from the east blows to the right: $tokyoWind", tokyoWind > 0f)
        assertTrue("it enters beyond the screen's left edge: $tokyoX", tokyoX < 0f)
    }
}
