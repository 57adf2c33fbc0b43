package app.americana.scene

import android.content.Intent
import app.actors.PumpkinActor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Job 31: Americana on its place's Halloween (the servers' replacement marks 31 October for every
 * place) shows its two pumpkins on the street, lit at night; a tap switches a pumpkin's light.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class AmericanaHalloweenTest {
    @After
    fun tearDown() = AppStart.reset()

    private fun pumpkins(o: DisplayObject): List<PumpkinActor> =
        if (o is PumpkinActor) listOf(o) else (o as? DisplayContainer)?.children?.flatMap { pumpkins(it) } ?: emptyList()

    @Test
    fun americanaOnAPlacesHalloweenShowsItsPumpkins() {
        // Tokyo North, whose info comes from the servers' replacement
        val id = "gn:3630737"
        val main = AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", id)).setup().get())
        fun landscape() = main.win.glView.getHudView().getCurrentLandscape()
        runMainLooperUntil("the place") { AppStart.host.run(0.2); main.win.getModel().getLocation().getInfo()?.id == id }
        main.win.selectLandscape("com.yowindow.americana", true)
        runMainLooperUntil("americana") { AppStart.host.run(0.2); landscape().getId() == "com.yowindow.americana" && !main.win.isBusy() }
        val model = main.win.getModel().getMomentModel()
        main.win.getThread().post {
            model.moment.setLocalTime(LocalDateTime.of(2026, 10, 31, 19, 30).toInstant(ZoneOffset.UTC).toEpochMilli())
            model.moment.apply()
        }
        runCatching { runMainLooperUntil("pumpkins") { AppStart.host.run(0.2); pumpkins(landscape()).size == 2 } }.onFailure {
            val c = landscape().context
            throw AssertionError("no pumpkins: notable ${c.getCalendar().isNotableDate(1)} on ${java.util.Date(c.moment.getLocalTimeMs())}, info ${main.win.getModel().getLocation().getInfo()?.toJsonString()}", it)
        }
        val shown = pumpkins(landscape())
        val width = landscape().getViewWidth().toFloat()
        for (p in shown) {
            val at = p.localToGlobal(Point2(0f, 0f))
            assertTrue("pumpkin at $at", p.isVisible && at.x in 0f..width && at.y in 0f..landscape().getViewHeight().toFloat())
            val night = p.getContainer().getChildByName("night") as DisplayContainer
            assertTrue(night.isVisible && (night.getChildByName("body") as rs.lib.mp.pixi.Bitmap2).width > 0f && (night.getChildByName("innerGlow") as rs.lib.mp.pixi.Bitmap2).width > 0f)
        }
        // a tap on the lit pumpkin switches its light off
        val pumpkin = shown.first()
        val lit = PumpkinActor::class.java.getDeclaredField("lightEnabled").also { it.isAccessible = true }
        assertTrue(lit.getBoolean(pumpkin))
        MainMenu.touch(main, pumpkin.localToGlobal(Point2(0f, 0f)))
        AppStart.host.run(0.5)
        assertTrue(!lit.getBoolean(pumpkin))
    }
}
