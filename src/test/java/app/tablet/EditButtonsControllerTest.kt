package app.tablet

import android.os.SystemClock
import android.view.MotionEvent
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Point2
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import kotlin.math.abs
import yo.lib.mp.model.options.GeneralOptions
import yo.host.YoWindowApplication

/** The landscape's view as the user's finger edits it on the GL surface, with the HUD's Restore view / Save buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class EditButtonsControllerTest {
    @After
    fun tearDown() = AppStart.reset()

    /** Fingers on the GL surface: each of [fingers] is a stage point per step, down at the first, up after the last. */
    private fun MainFragment.touch(vararg fingers: List<Point2>) {
        val surface = win.getRoot().getSurface()
        val down = SystemClock.uptimeMillis()
        var time = down
        fun send(action: Int, step: Int, count: Int = fingers.size) {
            val props = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(count) { MotionEvent.PointerCoords().apply { val p = fingers[it][step]; x = p.x; y = p.y; pressure = 1f; size = 1f } }
            time += 30
            surface.dispatchTouchEvent(MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            AppStart.host.run(0.03)
        }
        val last = fingers[0].lastIndex
        send(MotionEvent.ACTION_DOWN, 0, 1)
        for (i in 1 until fingers.size) send(MotionEvent.ACTION_POINTER_DOWN or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, i + 1)
        for (step in 1..last) send(MotionEvent.ACTION_MOVE, step)
        for (i in fingers.lastIndex downTo 1) send(MotionEvent.ACTION_POINTER_UP or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), last, i + 1)
        send(MotionEvent.ACTION_UP, last, 1)
        AppStart.host.run(1.0)
    }

    /** Panning the landscape shows Restore view and Save; Restore view brings the landscape back to its default view. */
    @Test
    fun panShowsTheButtonsAndRestoreViewResetsTheView() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val screen = main.win.uiController.stageController as AppPhoneScreen
        // the HUD is offered once the first-run tutorial has shown
        runMainLooperUntil("tutorial") { AppStart.host.run(0.5); GeneralOptions.isTutorialComplete() && screen.hud().isAvailable() }
        val buttons = screen.landscapeViewButtonsController()
        val model = buttons.editorSession.requireModel()
        val before = model.getCurrentTransform().pan.x
        assertFalse(buttons.isShown())
        // two fingers drag the landscape to the left
        fun finger(y: Float) = (0..10).map { Point2(screen.width * (0.7f - 0.03f * it), screen.height * y) }
        main.touch(finger(0.5f), finger(0.65f))
        assertTrue("not shown:\n" + AppStart.host.stageTrees(), buttons.isShown())
        assertTrue(buttons.getView().isVisible())
        assertNotEquals(before, model.getCurrentTransform().pan.x, 0.5f)
        // the buttons settle in place before the tap
        AppStart.host.run(2.0)
        val restore = buttons.getView().children.first() as scene.CachedLayoutObject
        main.touch(listOf(restore.localToGlobal(Point2(restore.width / 2, restore.height / 2))))
        assertFalse(buttons.isShown())
        runMainLooperUntil("view restored") { AppStart.host.run(0.2); abs(model.getCurrentTransform().pan.x - before) < 0.5f }
    }
}
