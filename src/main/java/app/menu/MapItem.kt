package app.menu

import rs.lib.mp.event.ValueSignal

class MapItem(id: String, val title: String, ) : SelectableItem(id) {
    val entries =  LinkedHashMap<Any?, Any?>()
    val changeEvent2 = ValueSignal<String?>(null)

    init {
        // Every value change is reported as a plain change of this item.
        changeEvent2.subscribe { value: String? ->
            changeEvent.dispatch(this)
        }
    }
}
