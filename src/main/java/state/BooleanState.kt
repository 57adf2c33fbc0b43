package state

import rs.lib.mp.event.Signal

/**
 * A boolean value that tells the listeners of onChange each time it changes; clear() removes
 * the listeners.
 */
class BooleanState(private var value: Boolean) {
    val onChange = Signal<Boolean>()

    fun get(): Boolean = value

    fun set(value: Boolean) {
        if (this.value == value) return
        this.value = value
        onChange.dispatch(value)
    }

    fun clear() = onChange.clear()
}
