package app.americana.scene

import android.content.Intent
import app.actors.PumpkinActor
import crash.CrashReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import platform.CrashLogger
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
 * Americana on its place's Halloween (the servers' replacement marks 31 October for every
 * place) shows its two pumpkins on the street, sized by their pictures, lit at night, each at a
 * distance its landscape's projector gives (nothing is reported through the CrashReporter), on its
 * grounds that take the season's and the light's colours; a tap switches a pumpkin's light,
 * its sound panned by the pumpkin's place on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class AmericanaHalloweenTest {
    /** What the program reports through the CrashReporter. */
    private val reports = ArrayList<Throwable>()

    @After
    fun tearDown() {
        CrashReporter.crashLogger = null
        AppStart.reset()
    }

    private fun pumpkins(o: DisplayObject): List<PumpkinActor> =
        if (o is PumpkinActor) listOf(o) else (o as? DisplayContainer)?.children?.flatMap { pumpkins(it) } ?: emptyList()

    private fun named(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { named(it, name) }

    @Test
    fun americanaOnAPlacesHalloweenShowsItsPumpkins() {
        // Tokyo North, whose info comes from the servers' replacement
        val id = "gn:3630737"
        CrashReporter.crashLogger = object : CrashLogger {
            override fun setLong(key: String, value: Long) {}
            override fun setBoolean(key: String, value: Boolean) {}
            override fun sendUnsentReports() {}
            override fun setInt(key: String, value: Int) {}
            override fun setFloat(key: String, value: Float) {}
            override fun setString(key: String, value: String?) {}
            override fun recordException(throwable: Throwable) { reports.add(throwable) }
            override fun log(message: String) {}
        }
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
            // its size is its pictures' size
            assertTrue("pumpkin ${p.width} x ${p.height}", p.width > 0f && p.height > 0f)
            val night = p.getContainer().getChildByName("night") as DisplayContainer
            assertTrue(night.isVisible && (night.getChildByName("body") as rs.lib.mp.pixi.Bitmap2).width > 0f && (night.getChildByName("innerGlow") as rs.lib.mp.pixi.Bitmap2).width > 0f)
        }
        // its grounds take the season's and the light's colours, each corner of its picture tinted
        val tints = rs.lib.mp.pixi.Bitmap2::class.java.getDeclaredField("vertexTransforms").also { it.isAccessible = true }
        for (ground in listOf("ground1", "ground2")) {
            val picture = (named(landscape(), ground) as DisplayContainer).getChildByName("content")
            assertTrue(ground, (tints.get(picture) as Array<*>?)?.all { it != null } == true)
        }
        // a tap on the lit pumpkin switches its light off, its switch sounding from its place on the screen
        val pumpkin = shown.first()
        val lit = PumpkinActor::class.java.getDeclaredField("lightEnabled").also { it.isAccessible = true }
        assertTrue(lit.getBoolean(pumpkin))
        val played = ArrayList<Pair<Float, Float>>()
        val context = landscape().context
        context.soundContext = yo.lib.mp.gl.sound.SoundContext(object : audio.Metrics() {
            override fun playPooled(name: String, left: Float, right: Float, repeatCount: Int): Int {
                played.add(left to right)
                return super.playPooled(name, left, right, repeatCount)
            }
        }, context)
        val at = pumpkin.localToGlobal(Point2(0f, 0f))
        MainMenu.touch(main, at)
        AppStart.host.run(0.5)
        assertTrue(!lit.getBoolean(pumpkin))
        val (left, right) = played.single()
        val pan = if (right < left) right / left - 1 else 1 - left / right
        assertEquals(2 * landscape().globalToLocal(at).x / landscape().width() - 1, pan, 0.02f)
        assertTrue("reported: $reports", reports.isEmpty())
    }
}
