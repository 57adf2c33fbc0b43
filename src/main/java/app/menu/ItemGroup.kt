/*
 * Groups selectable items and relays any child's changeEvent as a change of the group itself,
 * through one shared listener.
 */
package app.menu

import rs.lib.mp.event.AnyEventListener as EventListener

class ItemGroup(id: String, val title: String?) : ObservableItem(id) {
    val items: MutableList<SelectableItem> = ArrayList()
    private val childListener: EventListener = object : EventListener {
        private fun onItemChanged(item: ObservableItem) {
            changeEvent.dispatch(this@ItemGroup)
        }

        override fun onEvent(event: Any) {
            onItemChanged(event as ObservableItem)
        }
    }

    fun addItem(item: SelectableItem) {
        // The same listener instance is attached to every child so clearItems can detach it. Items
        // removed from the public list directly keep relaying events.
        item.changeEvent.addListener(childListener)
        items.add(item)
    }

    fun clearItems() {
        for (item in items) {
            item.changeEvent.removeListener(childListener)
        }
        items.clear()
    }


}
