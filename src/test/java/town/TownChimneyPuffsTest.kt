/*
 * Launches the app under Robolectric and previews the town landscape from the menu, then waits
 * until that landscape's model is attached. It gathers every PuffSmoke in the landscape's display
 * tree and checks two things: that there are exactly seven, and that each one's origin lies inside
 * the landscape's view width and height.
 */
package town

import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import particles.PuffSmoke
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/** The town picked in the organizer: its seven chimneys' puffs, the second line's too, are within the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class TownChimneyPuffsTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun theSevenPuffsAreWithinTheScreen() {
        val main: MainFragment = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        MainMenu.previewLandscape(main, "Town")
        // Depth-first search of the display tree that returns the first TownLandscape it meets, or
        // null if there is none.
        fun find(o: DisplayObject): TownLandscape? =
            o as? TownLandscape ?: (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { find(it) }
        // Each pass runs the host for 0.2 s. requireModel can throw before the model exists, and
        // runCatching turns that into null, so the wait simply continues.
        runMainLooperUntil("town") { AppStart.host.run(0.2); find(main.win.stage)?.let { runCatching { it.requireModel().isAttached }.getOrNull() } == true }
        // Gives the attached landscape another half second to run before its tree is searched.
        AppStart.host.run(0.5)
        val landscape = find(main.win.stage)!!
        fun puffs(o: DisplayObject): List<PuffSmoke> =
            if (o is PuffSmoke) listOf(o) else (o as? DisplayContainer)?.children?.flatMap { puffs(it) } ?: emptyList()
        // Maps each puff's local origin (0, 0) to global pixels, the same space as the view size
        // used in the bounds check below.
        val all = puffs(landscape).map { it.localToGlobal(Point2(0f, 0f)) }
        assertEquals("$all", 7, all.size)
        for (p in all) assertTrue("$all", p.x in 0f..landscape.getViewWidth().toFloat() && p.y in 0f..landscape.getViewHeight().toFloat())
    }
}
