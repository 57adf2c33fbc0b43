package rs.lib.mp.event

class ValueSignal<T>(value: T) : MpSignal(false) {
    @get:JvmName("valueRef")
    var value: T = value
        set(newValue) {
            // Equal values do not dispatch, so setting the same value twice notifies only once.
            if (field == newValue) return
            field = newValue
            dispatchValue()
        }

    fun add(listener: EventListener<*>) = addListener(listener)

    fun remove(listener: EventListener<*>) = removeListener(listener)

    /** Subscribes a function that takes the signal's own value type. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("subscribeValue")
    fun subscribe(f: (T) -> Unit): Subscription = super.subscribe(f as (Any?) -> Unit)

    /** Calls [f] with each new value. */
    fun observe(f: (T) -> Unit) {
        subscribe(f)
    }

    fun dispatchValue() {
        dispatch(this.value)
    }

    fun getValue(): T = value
}
