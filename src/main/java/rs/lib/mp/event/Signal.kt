package rs.lib.mp.event

/**
 * An MpSignal whose listeners take events of type T.
 */
@Suppress("UNCHECKED_CAST")
open class Signal<T> @JvmOverloads constructor(checkThreadEnabled: Boolean = false) : MpSignal(checkThreadEnabled) {

    fun add(listener: EventListener<out T>) = addListener(listener as EventListener<Any?>)

    fun remove(listener: EventListener<out T>) = removeListener(listener as EventListener<Any?>)

    fun listen(listener: EventListener<out T>) = add(listener)

    /** Dispatches [value] to the listeners. */
    fun fire(value: T) = dispatch(value)

    /** Takes off all listeners. */
    fun removeAll() = clear()
}
