package state

import rs.lib.mp.event.Signal

/**
 * The choice made in a menu or list: select(index) records the chosen position and tells the
 * listeners of onSelect; clear() forgets it (selectedIndex back to -1) without telling anyone.
 */
class RewardState {
    /** Dispatches the selected position each time select is called. */
    val onSelect = Signal<Int>()

    /** The last selected position, -1 when nothing is selected. */
    var selectedIndex: Int = -1
        private set

    fun select(index: Int) {
        selectedIndex = index
        onSelect.dispatch(index)
    }

    fun clear() {
        selectedIndex = -1
    }

    /** Tells the listeners the selection again (e.g. after the views were laid out anew). */
    fun update() {
        if (selectedIndex != -1) onSelect.dispatch(selectedIndex)
    }
}
