package testing

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import app.clock2.LandscapeSelectDialog
import app.main.MainFragment
import app.menu.OverflowMenuItem
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.Point2
import scene.Button2
import ui.LayoutContainer
import yo.app.R

/** The main screen's overflow menu as a user works it: opened by the HUD's menu button, then a row or an icon tapped. */
object MainMenu {
    /** Opens the menu as the HUD's menu button does (its request on the GL thread). */
    fun open(main: MainFragment) {
        main.win.getThread().post { main.win.glView.getNavigator().openMenu() }
        runMainLooperUntil("overflow menu") { AppStart.host.run(0.1); shown(R.id.overflow_menu_list) != null }
    }

    /** Opens the menu and taps the row [id]. */
    fun click(main: MainFragment, id: String) {
        open(main)
        val list = shown(R.id.overflow_menu_list) as ListView
        val row = (0 until list.count).first { (list.adapter.getItem(it) as OverflowMenuItem).id == id }
        list.performItemClick(null, row, 0)
        AppStart.host.run(0.5)
    }

    /** Opens the organizer from the menu's Landscape row and taps the landscape [name]: the main screen previews it. */
    fun previewLandscape(main: MainFragment, name: String) {
        click(main, "landscape")
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == name }, 0)
        AppStart.host.run(0.5)
    }

    /** Touches the preview dialog's button [label] on the GL surface. */
    fun pressPreviewButton(main: MainFragment, label: String) {
        val dialog = main.win.uiController.stageController.bottomContainer.children.filterIsInstance<LandscapeSelectDialog>().single()
        check(dialog.isVisible)
        val button = dialog.children.filterIsInstance<LayoutContainer>().single().children.filterIsInstance<Button2>().single { it.labelValue == label }
        touch(main, button.localToGlobal(Point2(button.width / 2, button.height / 2)))
        runMainLooperUntil("$label done") { AppStart.host.run(0.2); !dialog.isVisible }
    }

    /** A finger's tap at [p] on the GL surface. */
    fun touch(main: MainFragment, p: Point2) {
        val surface = main.win.getRoot().getSurface()
        val down = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        AppStart.host.run(0.05)
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
    }

    /** Taps the open menu's icon [viewId] (refresh, alarm, surprise). */
    fun clickIcon(viewId: Int) {
        checkNotNull(shown(viewId)).performClick()
        AppStart.host.run(0.5)
    }

    /** The last shown view of that id in any window. */
    fun shown(id: Int): View? {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
            .flatMap { views(it) }.lastOrNull { it.id == id && it.isShown }
    }

    /** The dialogs showing now, the latest last. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** [v] and the views inside it. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
