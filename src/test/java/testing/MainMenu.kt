package testing

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import app.main.MainFragment
import app.menu.OverflowMenuItem
import org.robolectric.shadows.ShadowDialog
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
