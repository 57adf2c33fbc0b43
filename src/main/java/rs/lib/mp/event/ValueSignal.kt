package rs.lib.mp.event

class ValueSignal(value: Any?) : MpSignal(false) {
    var value: Any? = value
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
