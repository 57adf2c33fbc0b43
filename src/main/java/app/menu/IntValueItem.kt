/*
 * A selectable item with an Int signal whose changes are re-dispatched as the item's changeEvent.
 */
package app.menu

import rs.lib.mp.event.ValueSignal

class IntValueItem(id: String) : SelectableItem(id) {
    val valueSignal = ValueSignal(0)

    init {
        valueSignal.subscribe { value: Int ->
            changeEvent.dispatch(this)
        }
    }
}
