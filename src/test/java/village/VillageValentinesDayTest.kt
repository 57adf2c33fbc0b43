package village

import android.content.Intent
import lantern.Lantern
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * The village on its place's Valentine's Day (the servers' replacement marks 14 February,
 * kind 2): each lamp of its lanterns shows a heart of its own in its place, the lamp hidden, and
 * each lamp lays a ground light of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class VillageValentinesDayTest {
    @After
    fun tearDown() = AppStart.reset()

    private fun parts(o: landscape.LandscapePart): List<landscape.LandscapePart> = listOf(o) + o.children.flatMap { parts(it) }

    @Test
    fun onValentinesDayEveryLampIsAHeart() {
        // Tokyo North, whose info comes from the servers' replacement
        val id = "gn:3630737"
        val main = AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", id)).setup().get())
        fun landscape() = main.win.glView.getHudView().getCurrentLandscape()
        runMainLooperUntil("the place") { AppStart.host.run(0.2); main.win.getModel().getLocation().getInfo()?.id == id && !main.win.isBusy() }
        val model = main.win.getModel().getMomentModel()
        main.win.getThread().post {
            model.moment.setLocalTime(LocalDateTime.of(2027, 2, 14, 20, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
            model.moment.apply()
        }
        AppStart.host.run(1.0)
        val lanterns = parts(landscape().requireModel().rootPart).filterIsInstance<Lantern>()
        assertTrue(lanterns.size >= 10)
        val hearts = lanterns.flatMap { lantern ->
            val c = lantern.spriteContainer
            val lamps = listOf("leftLamp", "rightLamp").map { c.getChildByName(it) }
            val shown = c.children.filter { it.name == "HeartLantern" }
            assertEquals(c.name, 2, shown.size)
            for ((lamp, heart) in lamps.zip(shown)) {
                assertTrue(c.name, !lamp.isVisible && heart.isVisible && heart.x == lamp.x && heart.y == lamp.y)
            }
            assertEquals(c.name, 2, c.children.count { it.name?.startsWith("ground_light_mask_") == true })
            shown
        }
        assertEquals(hearts.size, hearts.toSet().size)
    }
}
