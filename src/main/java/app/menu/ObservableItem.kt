/*
 * Base for menu items: an id, an enabled flag and a changeEvent signal, with update() calling the
 * overridable onUpdate hook.
 */
package app.menu

import rs.lib.mp.event.MpSignal as Signal

abstract class ObservableItem(val id: String) {
    val changeEvent = Signal()

    var enabled = true

    protected open fun onUpdate() {
    }

    fun update() {
        onUpdate()
    }
}
