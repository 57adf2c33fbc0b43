/*
 * A titled menu item holding a Boolean signal; each value change dispatches the item's
 * changeEvent.
 */
package app.menu

import rs.lib.mp.event.ValueSignal

class BooleanItem(id: String, title: String) : SummaryItem(id, title) {
    val valueSignal = ValueSignal(false)

    init {
        valueSignal.subscribe { value: Boolean ->
            changeEvent.dispatch(this)
        }
    }
}
