package app.menu

import rs.lib.mp.event.ValueSignal

class IntValueItem(id: String) : SelectableItem(id) {
    val changeEvent3 = ValueSignal(0)

    init {
        // Every new value is reported as a plain change of this item.
        changeEvent3.subscribe { value: Int ->
            changeEvent.dispatch(this)
        }
    }
}
