package viewmodel

/** A toast a view model asks its screen to show. */
class ToastState(val text: String, val duration: Int = SHORT) {
    companion object {
        const val SHORT = 0
        const val LONG = 1
    }
}
