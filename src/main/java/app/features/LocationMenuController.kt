/*
 * Shows a popup menu of up to four location actions next to an anchor view and reports the choice.
 * showMenu shows only the entries that have a matching MenuItemModel and forces their icons on. A
 * click is turned into an index from 0 to 3 and passed to selectionHandler. On dismiss, the
 * selection is cleared, the controller is reset so it can show again, and dismissEvent fires.
 */
package app.features

import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.R
import app.resources.IconConstants
import core.Logger
import rs.lib.mp.event.Signal
import state.RewardState

private const val LOGTAG = "LocationMenuController"

class LocationMenuController() {
    val dismissEvent: Signal<Unit> = Signal()
    @JvmField
    val selectionHandler = RewardState()

    private var menu: MenuPopupHelper? = null
    private var menuShown: Boolean = false
    /**
     * Each itemId serves both as the id looked up in the models and as the item's position in the
     * inflated menu, so the order here must match location_menu.
     */
    private val menuEntries = listOf(
        MenuEntry(0, IconConstants.openLocation),
        MenuEntry(1, IconConstants.shareWeather),
        MenuEntry(2, R.drawable.ic_wallpaper),
        MenuEntry(3, R.drawable.ic_rename),
    )
    
    private class MenuEntry(val itemId: Int, val iconRes: Int)

    private fun toMenuIndex(itemId: Int): Int = when (itemId) {
        R.id.open_location -> 0
        R.id.share_weather -> 1
        R.id.make_wallpaper -> 2
        R.id.rename_location -> 3
        else -> throw IllegalArgumentException("Invalid arg $itemId")
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        val menuIndex = toMenuIndex(item.itemId)
        this.selectionHandler.select(menuIndex)
        return true
    }

    private fun onMenuDismissed() {
        Logger.info(LOGTAG, "onDismiss")
        this.selectionHandler.clear()
        this.menuShown = false
        this.menu = null
        // State is reset before dispatch, so a listener can call showMenu again straight away.
        this.dismissEvent.dispatch()
    }

    fun dismissMenu() {
        this.menu?.dismiss()
    }

    fun clearSelection() {
        this.selectionHandler.clear()
    }

    fun showMenu(activity: Activity, anchor: View, menuViewModel: List<MenuItemModel>) {
        // A popup that is still open makes this call a no-op.
        if (this.menu != null) return
        if (this.menuShown) {
            throw IllegalStateException("Already shown")
        }
        val popupMenu = PopupMenu(activity, anchor)
        popupMenu.inflate(R.menu.location_menu)
        val menu = popupMenu.menu

        for (entry in this.menuEntries) {
            val model = menuViewModel.firstOrNull { it.itemId == entry.itemId }
            // getItem takes a position, not an R.id, so entry 2 is the third item of the inflated
            // menu.
            val item = menu.getItem(entry.itemId)
            item.setVisible(model != null)
            if (model != null) {
                item.setTitle(model.title)
                item.setIcon(ContextCompat.getDrawable(activity, entry.iconRes))
            }
        }

        // With no models nothing is shown and the state stays unchanged, so a later call can still
        // show the menu.
        if (menuViewModel.isEmpty()) return
        popupMenu.setOnMenuItemClickListener { this.onMenuItemSelected(it) }
        // MenuPopupHelper takes a MenuBuilder; any other Menu type fails here with
        // ClassCastException.
        menu as MenuBuilder
        val locationMenu = MenuPopupHelper(activity, menu, anchor)
        locationMenu.setForceShowIcon(true)
        locationMenu.setOnDismissListener { this.onMenuDismissed() }

        locationMenu.show()
        this.menu = locationMenu
        this.menuShown = true
    }


}
