/*
 * A selectable item with an ordered entry map and a nullable String signal; value changes dispatch
 * the item's changeEvent.
 */
package app.menu

import rs.lib.mp.event.ValueSignal

class MapItem(id: String, val title: String, ) : SelectableItem(id) {
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    val entries =  LinkedHashMap<Any?, Any?>()
    val valueSignal = ValueSignal<String?>(null)

    init {
        valueSignal.subscribe { value: String? ->
            changeEvent.dispatch(this)
        }
    }
}
