package app.menu

import rs.lib.mp.event.ValueSignal

class BooleanItem(id: String, title: String) : SummaryItem(id, title) {
    val changeEvent4 = ValueSignal(false)

    init {
        // Every toggle is reported as a plain change of this item.
        changeEvent4.subscribe { value: Boolean ->
            changeEvent.dispatch(this)
        }
    }
}
