package app.main

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import app.menu.OverflowMenuItem
import device.DeviceProfile
import football.FootballGame
import font.ColorFilter2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.GameOptions

/** The surprises: the menu's surprise icon lists them; football puts the kick-up game over the landscape, played to its end. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class SurpriseMenuControllerTest {
    @After
    fun tearDown() = AppStart.reset()

    private fun find(o: DisplayObject): FootballGame? =
        o as? FootballGame ?: (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { find(it) }

    private fun texts(game: FootballGame) = game.children.filterIsInstance<ColorFilter2>().map { it.getText() }

    @Test
    fun footballFromTheSurpriseListIsPlayedToItsEnd() {
        // the game plays by the GL side's time, which follows the wall clock
        AppStart.host.realTimeFrames = true
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val saved = java.util.Collections.synchronizedList(mutableListOf<Pair<Thread, Long>>())
        yo.lib.mp.model.YoModel.options.onChange.add { saved.add(Thread.currentThread() to GameOptions.Football.getHighScore()) }
        MainMenu.open(main)
        MainMenu.clickIcon(R.id.surprise)
        val dialog = MainMenu.dialogs().last()
        val list = dialog.findViewById<ListView>(R.id.list)
        val ids = (0 until list.count).map { (list.adapter.getItem(it) as OverflowMenuItem).id }
        assertTrue(ids.containsAll(listOf("football", "fiesta", "amelie")))
        list.performItemClick(null, ids.indexOf("football"), 0)
        AppStart.host.run(1.0)
        assertFalse(dialog.isShowing)
        val game = checkNotNull(find(main.win.glView.getStage())) { "no game on the stage:\n${AppStart.host.stageTrees()}" }

        // the first ball falls; the finger brings the shoe onto it and kicks it up
        fun ball() = game.children.singleOrNull { it.javaClass == Bitmap2::class.java && it !== game.foot.view }
        runMainLooperUntil("ball falls") { AppStart.host.run(0.05); (ball()?.y ?: 0f) > game.height * 0.3f }
        val b = checkNotNull(ball())
        val p = game.localToGlobal(Point2(b.x, b.y))
        val offset = DeviceProfile.getTouchOffset()
        val now = SystemClock.uptimeMillis()
        main.win.getRoot().getSurface().dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x + offset * 0.1f, p.y + offset * 0.4f, 0))
        AppStart.host.run(0.1)
        assertTrue(b.y < game.height * 0.3f)

        // no more kicks: the three balls land (about 0.8 s a fall, 1 s between balls) and the game ends with its score
        runMainLooperUntil("game over", 15_000) { AppStart.host.run(0.1); "Game Over" in texts(game) }
        assertTrue("High Score 1" in texts(game))
        // the high score is saved on the main thread, where the window's flags are refreshed
        runMainLooperUntil("high score saved") { AppStart.host.run(0.1); saved.any { it.second == 1L } }
        assertEquals(android.os.Looper.getMainLooper().thread, saved.first { it.second == 1L }.first)
    }
}
