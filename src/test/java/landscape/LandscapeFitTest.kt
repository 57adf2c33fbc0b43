/*
 * Launches the main screen, previews the Americana landscape from the main menu, and checks where
 * it is drawn. The test waits until the landscape's model is attached and then converts its
 * horizon, its houses' origins and its sky's bottom edge to global coordinates. The horizon must
 * lie inside the view, the houses between the horizon and the bottom edge, and the single sky must
 * span the view width and end at the horizon.
 */
package landscape

import app.americana.scene.AmericanaLandscape
import app.main.MainFragment
import ic.ClassicSky
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * A landscape picked in the organizer is drawn within the screen as its view fits it: its houses
 * between the horizon line and the screen's bottom edge, the sky across the screen above it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class LandscapeFitTest {
    /**
     * Resets the app start state after each test.
     */
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun americanaIsDrawnWithinTheScreenUnderItsSky() {
        // Launches the main fragment and waits until it is ready before running the host.
        val main: MainFragment = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        MainMenu.previewLandscape(main, "Americana")
        // Depth-first search of the display tree that returns the first Americana landscape it
        // finds, or null.
        fun find(o: DisplayObject): AmericanaLandscape? =
            o as? AmericanaLandscape ?: (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { find(it) }
        // runCatching turns a failing requireModel into null, so the loop keeps running the host
        // until the model reports it is attached.
        runMainLooperUntil("americana") { AppStart.host.run(0.2); find(main.win.stage)?.let { runCatching { it.requireModel().isAttached }.getOrNull() } == true }
        AppStart.host.run(0.5)
        val landscape = find(main.win.stage)!!
        val view = landscape.requireModel()
        val width = landscape.getViewWidth().toFloat()
        // The horizon's pixel row is local to the horizon container, so it is converted to a
        // global y before being compared with the view height.
        val horizonRow = view.horizon.getContainer().localToGlobal(Point2(0f, view.getHorizonPixelY().toFloat())).y
        assertTrue("horizon at $horizonRow", horizonRow > 0f && horizonRow < landscape.getViewHeight())
        val street = (view.rootPart.getContainer().getChildByNameOrNull("scene") as DisplayContainer).getChildByNameOrNull("welriVex")
        val houses = (street as DisplayContainer).children.filter { it.name?.startsWith("house") == true }
        val feet = houses.map { it.localToGlobal(Point2(0f, 0f)) }
        // Each house's local origin is taken as its foot; feet may sit up to 20 px above the
        // horizon, and at least one must lie across the view's width.
        assertTrue("houses at $feet", feet.isNotEmpty() && feet.any { it.x in 0f..width } &&
            feet.all { it.y >= horizonRow - 20f && it.y < landscape.getViewHeight() })
        val sky = view.scene.getContainer().children.filterIsInstance<ClassicSky>().single()
        assertEquals(width, sky.width, 0.5f)
        // The sky's bottom edge, its local y at its height, must come within 20 px of the horizon
        // row.
        assertEquals(horizonRow, sky.localToGlobal(Point2(0f, sky.height)).y, 20f)
    }
}
