package rs.lib.mp.event

class ValueSignal<T>(value: T) : MpSignal(false) {
    var value: T = value
        set(newValue) {
            // Equal values do not dispatch, so setting the same value twice notifies only once.
            if (field == newValue) return
            field = newValue
            dispatchValue()
        }

    fun dispatchValue() {
        dispatch(this.value)
    }
}
